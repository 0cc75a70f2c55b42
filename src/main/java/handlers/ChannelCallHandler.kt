/*
 * Answers "getInitialNotification" with the tap held in SharedState.pendingTap and clears it, so a
 * second call gets null; any other method gets notImplemented.
 */
package handlers

import app.support.SharedState
import messaging.CallHandler
import messaging.ChannelCall
import messaging.ChannelResult

/**
 * Handles "teg_push": getInitialNotification answers the held tap once.
 */
class ChannelCallHandler(@JvmField val dispatchId: Int) : CallHandler {
    override fun onMethodCall(call: ChannelCall, result: ChannelResult) {
        if (call.method != "getInitialNotification") return result.notImplemented()
        val payload = SharedState.pendingTap
        // Cleared before replying so the same tap is handed out only once.
        SharedState.pendingTap = null
        result.success(payload)
    }
}
