package app.hub

import android.app.Activity
import android.content.ActivityNotFoundException
import com.squareup.sdk.pos.PosClient
import handlers.MethodResult
import hub.PendingReply
import messaging.CallHandler
import messaging.ChannelCall
import messaging.ChannelResult

/**
 * Handles "teg/square_pos". [firstRef] is the charge's metadata, [secondRef] the activity,
 * [thirdRef] the channel and [fourthRef] the PendingReply that MainActivity.onActivityResult answers.
 */
class SharedStateHolder : CallHandler {
    @JvmField var firstRef: Any? = null
    @JvmField var secondRef: Any? = null
    @JvmField var thirdRef: Any? = null
    @JvmField var fourthRef: Any? = null

    fun createPosClient(applicationId: String) = PosClient(secondRef as Activity, applicationId)

    override fun onMethodCall(call: ChannelCall, result: ChannelResult) {
        val activity = secondRef as Activity
        when (call.method) {
            "charge" -> {
                val metadata = call.argument("metadata") as String?
                val intent =
                    createPosClient("YOUR_SQUARE_APPLICATION_ID")
                        .createChargeIntent((call.argument("amount") as Number).toInt(), call.argument("currency") as String, metadata)
                firstRef = metadata
                fourthRef = PendingReply(result as MethodResult)
                try {
                    activity.startActivityForResult(intent, 23562)
                } catch (e: ActivityNotFoundException) {
                    firstRef = null
                    fourthRef = null
                    result.error("square_pos", "Square Point of Sale is not installed", null)
                }
            }
            "lastResult" -> result.success(activity.getSharedPreferences("teg_square_pos", 0).getString("last_result", null))
            else -> result.notImplemented()
        }
    }
}
