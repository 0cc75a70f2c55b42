// Stand-in for Flutter's binary messenger and method-channel types; messages pass as objects.
package messaging

import replies.MessageReply

class Messenger {
    /** Platform handlers by channel. */
    @JvmField val handlers = HashMap<String, MessageHandler>()

    /** Handlers that the Dart side registered. */
    @JvmField val dartHandlers = HashMap<String, MessageHandler>()

    fun setMessageHandler(channel: String, handler: MessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A message from Dart to the platform handler of [channel]; with none the reply is null. */
    fun dispatch(channel: String, message: Any?, reply: MessageReply) {
        handlers[channel]?.onMessage(message, reply) ?: reply.reply(null)
    }

    /** A message from the platform to Dart; with no Dart handler the reply is null. */
    fun send(channel: String, message: Any?, callback: ReplyCallback?) {
        val handler = dartHandlers[channel]
        if (handler == null) callback?.onReply(null) else handler.onMessage(message) { callback?.onReply(it) }
    }
}

fun interface MessageHandler {
    fun onMessage(message: Any?, reply: MessageReply)
}

fun interface ReplyCallback {
    fun onReply(value: Any?)
}

fun interface CallHandler {
    fun onMethodCall(call: ChannelCall, result: ChannelResult)
}

class ChannelCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    fun argument(key: String): Any? = (arguments as Map<*, *>?)?.get(key)
}

interface ChannelResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}
