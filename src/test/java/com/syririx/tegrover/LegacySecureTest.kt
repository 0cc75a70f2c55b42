/*
 * Saves "token" in the rn_legacy_secure preferences and reads it through the channel. The reply
 * must arrive only after the worker thread posts it, a missing key answers [null], and an unknown
 * method answers null.
 */
package com.syririx.tegrover

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LegacySecureTest {
    @Test
    fun readAnswersTheSavedStringOrNull() {
        val activity = startApp().get()
        activity.getSharedPreferences("rn_legacy_secure", 0).edit().putString("token", "abc").commit()
        val replies = activity.send("rn_legacy_secure", "read", mapOf("key" to "token"))
        // Still empty right after send, because the read runs on its own thread and replies
        // through a posted message.
        assertTrue(replies.isEmpty())
        assertEquals(listOf("abc"), await(replies))
        assertEquals(listOf(null), activity.call("rn_legacy_secure", "read", mapOf("key" to "missing")))
        assertNull(activity.call("rn_legacy_secure", "write"))
    }
}
