package app.support

import channel.NamedChannel

object SharedState {
    /** The "teg_push" channel while an engine is configured. */
    @JvmField var pushChannel: NamedChannel? = null

    /** A notification tap that arrived before the push channel, for getInitialNotification. */
    @JvmField var pendingTap: Any? = null
}
