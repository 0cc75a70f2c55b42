/*
 * Holds a channel result so a later event can answer it with a map.
 */
package hub

import messaging.ChannelResult

class PendingReply(@JvmField val result: ChannelResult) {
    fun reply(map: Map<*, *>?) = result.success(map)
}
