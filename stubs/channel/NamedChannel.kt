// Stand-in for Flutter's MethodChannel on the stand-in messenger.
package channel

import messaging.CallHandler
import messaging.ChannelCall
import messaging.ChannelResult
import messaging.MessageHandler
import messaging.Messenger

class NamedChannel(@JvmField val messenger: Messenger, @JvmField val name: String) {
    /** Replies [value] on success, [code, message, details] on error and null when not implemented. */
    fun setCallHandler(handler: CallHandler?) {
        messenger.setMessageHandler(
            name,
            handler?.let {
                // A handler that throws lets the exception escape here, whereas Flutter's
                // MethodChannel catches it and replies with an error envelope.
                MessageHandler { message, reply ->
                    it.onMethodCall(
                        message as ChannelCall,
                        object : ChannelResult {
                            override fun success(result: Any?) = reply.reply(listOf(result))

                            override fun error(code: String, message: String?, details: Any?) =
                                reply.reply(listOf(code, message, details))

                            override fun notImplemented() = reply.reply(null)
                        },
                    )
                }
            },
        )
    }

    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, ChannelCall(method, arguments), null)
}
