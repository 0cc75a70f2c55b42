package hub

import handlers.MethodResult

class PendingReply(@JvmField val result: MethodResult) {
    fun reply(map: Map<*, *>?) = result.success(map)
}
