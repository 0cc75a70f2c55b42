/*
 * When run, sends the payload as an "onNotificationTap" call on the given channel.
 */
package tasks

import channel.NamedChannel

class MainThreadTask(@JvmField val dispatchId: Int, @JvmField val channel: NamedChannel, @JvmField val payload: Any?) : Runnable {
    override fun run() = channel.invokeMethod("onNotificationTap", payload)
}
