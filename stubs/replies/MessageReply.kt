// Stand-in for Flutter's reply to a channel message.
package replies

fun interface MessageReply {
    fun reply(value: Any?)
}
