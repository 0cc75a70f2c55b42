// Stand-in for the Square Point of Sale SDK; the payment itself is the Square app's, not rebuilt here.
package com.squareup.sdk.pos

import android.content.Context
import android.content.Intent

class ChargeRequest {
    /** Charge error codes, as the ERROR_CODE extra names them. */
    enum class ErrorCode {
        TRANSACTION_CANCELED,
        NO_NETWORK,
        UNAUTHORIZED_CLIENT_ID,
        ;

        companion object {
            @JvmStatic
            fun parse(extra: String?): ErrorCode? = entries.firstOrNull { extra == "com.squareup.pos.ERROR_${it.name}" }
        }
    }
}

class PosClient(context: Context, @JvmField val applicationId: String) {
    /** The charge for the Square app; its result comes back to the activity that starts it. */
    fun createChargeIntent(amount: Int, currency: String, metadata: String?): Intent =
        Intent("com.squareup.pos.action.CHARGE")
            .putExtra("com.squareup.pos.CLIENT_ID", applicationId)
            .putExtra("com.squareup.pos.TOTAL_AMOUNT", amount)
            .putExtra("com.squareup.pos.CURRENCY_CODE", currency)
            .putExtra("com.squareup.pos.REQUEST_METADATA", metadata)
}
