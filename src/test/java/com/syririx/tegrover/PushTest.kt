/*
 * Replaces the Dart side of "teg_push" with a handler that records (method, arguments) pairs, then
 * delivers notification-tap intents with newIntent. Taps are posted to the main looper, so nothing
 * arrives until it is idled. Only intents with both site and route are delivered, and kind
 * defaults to "". With no push channel, the tap is held for getInitialNotification, which answers
 * it once.
 */
package com.syririx.tegrover

import android.content.Intent
import android.os.Looper
import app.support.SharedState
import messaging.ChannelCall
import messaging.MessageHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val controller = startApp()
    private val activity = controller.get()
    private val taps = ArrayList<Any?>()

    init {
        // SharedState is process-wide, so a tap left over from an earlier test is cleared first.
        SharedState.pendingTap = null
        activity.messenger.dartHandlers["teg_push"] =
            MessageHandler { message, _ ->
                val call = message as ChannelCall
                taps += call.method to call.arguments
            }
    }

    private fun tap(vararg extras: String) =
        Intent().apply { extras.toList().chunked(2).forEach { (key, value) -> putExtra(key, value) } }

    @Test
    fun aTapReachesTheDartSideOnTheMainThread() {
        controller.newIntent(tap("site", "s1", "route", "/orders", "kind", "order"))
        // Nothing yet: the tap is posted to the main looper and only runs when it is idled.
        assertEquals(0, taps.size)
        shadowOf(Looper.getMainLooper()).idle()
        controller.newIntent(tap("site", "s1", "route", "/home"))
        // This intent and the next each lack site or route, so neither is delivered.
        controller.newIntent(tap("route", "/home"))
        controller.newIntent(tap("site", "s1"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            listOf(
                "onNotificationTap" to mapOf("site" to "s1", "route" to "/orders", "kind" to "order"),
                "onNotificationTap" to mapOf("site" to "s1", "route" to "/home", "kind" to ""),
            ),
            taps,
        )
    }

    @Test
    fun aTapBeforeThePushChannelIsHeldForGetInitialNotification() {
        // With no channel, the next tap is held instead of being sent.
        SharedState.pushChannel = null
        controller.newIntent(tap("site", "s1", "route", "/orders"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, taps.size)
        val held = mapOf("site" to "s1", "route" to "/orders", "kind" to "")
        assertEquals(listOf(held), activity.call("teg_push", "getInitialNotification"))
        assertEquals(listOf(null), activity.call("teg_push", "getInitialNotification"))
        assertNull(activity.call("teg_push", "subscribe"))
    }
}
