/*
 * Answers "read" by looking up the string under the call's key in the private "rn_legacy_secure"
 * preferences, or null if there is none. The lookup runs on a new thread and the answer is posted
 * through the handler, so the reply comes on the handler's thread. Any other method gets
 * notImplemented.
 */
package core

import android.content.Context
import android.os.Handler
import messaging.CallHandler
import messaging.ChannelCall
import messaging.ChannelResult

/**
 * Handles "rn_legacy_secure": read {key} answers the string that the earlier app saved, or null.
 */
class ContextCallback(@JvmField val dispatchId: Int, @JvmField val context: Context, @JvmField val handler: Handler) : CallHandler {
    override fun onMethodCall(call: ChannelCall, result: ChannelResult) {
        if (call.method != "read") return result.notImplemented()
        val key = call.argument("key") as String?
        Thread {
            val value = context.getSharedPreferences("rn_legacy_secure", Context.MODE_PRIVATE).getString(key, null)
            // Posted rather than answered on the worker thread, so the result is delivered on the
            // handler's thread.
            handler.post { result.success(value) }
        }.start()
    }
}
