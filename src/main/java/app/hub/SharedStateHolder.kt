/*
 * Handles the Square Point of Sale channel calls. A "charge" call builds a charge intent through
 * PosClient, stores the call's metadata and wraps the result in a PendingReply, then launches
 * Square for a result. The launch does not answer the call: it stays open until pendingReply is
 * answered after Square returns, or is failed at once if no app can take the intent. "lastResult"
 * reads the saved result string from private preferences. The activity field must be set before
 * any call arrives.
 */
package app.hub

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import channel.NamedChannel
import com.squareup.sdk.pos.PosClient
import hub.PendingReply
import messaging.CallHandler
import messaging.ChannelCall
import messaging.ChannelResult

/**
 * Handles "teg/square_pos"; [pendingReply] is what MainActivity.onActivityResult answers.
 */
class SharedStateHolder : CallHandler {
    /**
     * Metadata of the charge in flight, or null; it is set together with pendingReply and both are
     * cleared if the launch fails.
     */
    @JvmField var requestMetadata: String? = null
    @JvmField var activity: Activity? = null
    @JvmField var channel: NamedChannel? = null
    @JvmField var pendingReply: PendingReply? = null

    /**
     * Throws NullPointerException if activity has not been set.
     */
    fun createPosClient(applicationId: String) = PosClient(activity!!, applicationId)

    override fun onMethodCall(call: ChannelCall, result: ChannelResult) {
        // Unwrapped before the method is checked, so even "lastResult" or an unknown method throws
        // when no activity is set.
        val activity = activity!!
        when (call.method) {
            "charge" -> {
                // May be absent or null; it is passed to Square as given and kept for the reply.
                val metadata = call.argument("metadata") as String?
                val intent =
                    createPosClient("YOUR_SQUARE_APPLICATION_ID")
                        .createChargeIntent((call.argument("amount") as Number).toInt(), call.argument("currency") as String, metadata)
                // Set before startActivityForResult so both are already in place when the result
                // comes back; the catch below undoes them if nothing could be launched.
                requestMetadata = metadata
                pendingReply = PendingReply(result)
                try {
                    // SquarePosTest expects this request code on the launch and expects a result
                    // with code 7 not to answer the charge.
                    activity.startActivityForResult(intent, 23562)
                } catch (e: ActivityNotFoundException) {
                    requestMetadata = null
                    pendingReply = null
                    // Answers at once with code "square_pos", so the caller is not left waiting on
                    // a reply that no result will ever send.
                    result.error("square_pos", "Square Point of Sale is not installed", null)
                }
            }
            "lastResult" -> result.success(activity.getSharedPreferences("teg_square_pos", Context.MODE_PRIVATE).getString("last_result", null))
            else -> result.notImplemented()
        }
    }
}
