/*
 * Charges through "teg/square_pos" against the Robolectric shadow activity and plays back Square's
 * result intents. A paid result must answer [map] with the transaction ids and request metadata,
 * and also be saved for lastResult. Failed results must answer their error code, description and
 * metadata, and a missing Square app must fail at once and leave no pending reply. Each charge is
 * answered at most once.
 */
package com.syririx.tegrover

import android.app.Activity
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SquarePosTest {
    private val activity = startApp().get()

    /** Starts a charge and returns its pending replies and the intent that went to Square. */
    private fun charge(metadata: String? = "order-1"): Pair<List<Any?>, Intent> {
        // send does not wait, so the replies stay empty until a result comes back.
        val replies = activity.send("teg/square_pos", "charge", mapOf("amount" to 1250, "currency" to "USD", "metadata" to metadata))
        // Reads the launch recorded by the shadow, with its request code.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(23562, started.requestCode)
        assertTrue(replies.isEmpty())
        return replies to started.intent
    }

    private fun result(vararg extras: Pair<String, String>) =
        Intent().apply { extras.forEach { (key, value) -> putExtra("com.squareup.pos.$key", value) } }

    @Test
    fun aPaidChargeAnswersItsTransactionAndIsSaved() {
        val (replies, intent) = charge()
        assertEquals(1250, intent.getIntExtra("com.squareup.pos.TOTAL_AMOUNT", 0))
        assertEquals("USD", intent.getStringExtra("com.squareup.pos.CURRENCY_CODE"))
        // A result with request code 7 does not belong to this charge and must not answer it.
        activity.onActivityResult(7, Activity.RESULT_OK, result("CLIENT_TRANSACTION_ID" to "other"))
        assertTrue(replies.isEmpty())
        val paid = result("CLIENT_TRANSACTION_ID" to "c-1", "SERVER_TRANSACTION_ID" to "s-1")
        // receiveResult delivers the result with the launch's own request code.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, paid)
        // request_metadata is the charge's own "order-1", since this result carries none.
        val expected = mapOf("ok" to true, "client_transaction_id" to "c-1", "server_transaction_id" to "s-1", "request_metadata" to "order-1")
        assertEquals(listOf(listOf(expected)), replies)
        val saved = JSONObject((activity.call("teg/square_pos", "lastResult") as List<*>).single() as String)
        // The saved JSON must hold exactly the same fields as the reply.
        assertEquals(expected, saved.keys().asSequence().associateWith { saved.get(it) })
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, paid)
        // A second result for the same charge is not answered again.
        assertEquals(1, replies.size)
        assertNull(activity.call("teg/square_pos", "refund"))
    }

    @Test
    fun aFailedChargeAnswersItsErrorCode() {
        // A known code loses its "com.squareup.pos.ERROR_" prefix, while an unknown one is kept
        // whole with an empty description. Square's REQUEST_METADATA takes the place of the
        // charge's. A result without a code gives UNEXPECTED, and no intent at all gives NO_DATA.
        val cases =
            listOf(
                result("ERROR_CODE" to "com.squareup.pos.ERROR_TRANSACTION_CANCELED", "ERROR_DESCRIPTION" to "Canceled")
                    to listOf("TRANSACTION_CANCELED", "Canceled", "order-1"),
                result("ERROR_CODE" to "com.squareup.pos.ERROR_NEW", "REQUEST_METADATA" to "from-square")
                    to listOf("com.squareup.pos.ERROR_NEW", "", "from-square"),
                result() to listOf("UNEXPECTED", "", "order-1"),
                null to listOf("NO_DATA", "Square returned without a result", "order-1"),
            )
        for ((data, expected) in cases) {
            val (replies, intent) = charge()
            shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, data)
            val (code, description, metadata) = expected
            assertEquals(listOf(listOf(mapOf("ok" to false, "code" to code, "description" to description, "request_metadata" to metadata))), replies)
        }
    }

    @Test
    fun aChargeWithNoSquareAppFailsAtOnce() {
        // Makes starting an activity that nothing resolves throw ActivityNotFoundException, which
        // reaches the catch in SharedStateHolder.
        shadowOf(activity.application).checkActivities(true)
        val replies = activity.send("teg/square_pos", "charge", mapOf("amount" to 100, "currency" to "USD"))
        assertEquals("square_pos", (replies.single() as List<*>)[0])
        // The failed launch must leave no pending reply behind.
        assertNull(activity.squarePosHandler.pendingReply)
    }
}
