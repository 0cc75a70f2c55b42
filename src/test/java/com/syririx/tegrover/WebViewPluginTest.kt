/*
 * Sends raw pigeon messages, each a list holding an identifier, to the webview_flutter_android
 * channels. The test then inspects the instance manager that the handlers share. Host calls must
 * add each identifier only once. removeStrongReference must destroy a managed WebView but keep its
 * weak entry, and clear must empty everything. Replies from the Dart side must reach their
 * callbacks as success or ApiError.
 */
package com.syririx.tegrover

import android.webkit.WebStorage
import app.plugin.callback.ApiError
import app.plugin.callback.CacheClearingHandler
import app.plugin.callback.CallbackDispatcher
import app.plugin.callback.CallbackHolder
import app.plugin.callback.CreatedInstance
import app.plugin.callback.ManagedWebView
import bridge.CallbackBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewPluginTest {
    private val activity = startApp().get()
    private val pigeon = "dev.flutter.pigeon.webview_flutter_android."
    /**
     * Reached through the clear handler's cache, so the test inspects the same manager the
     * handlers use.
     */
    private val manager = (activity.messenger.handlers[pigeon + "InstanceManager.clear"] as CacheClearingHandler).cache

    private fun message(api: String, identifier: Long): Any? {
        // Stays "none" if the handler does not reply during dispatch, since no looper is idled
        // here.
        var reply: Any? = "none"
        activity.messenger.dispatch(pigeon + api, listOf(identifier)) { reply = it }
        return reply
    }

    @Test
    fun hostApisAddInstancesOnce() {
        // [null] is a success; the new WebStorage is stored under identifier 7.
        assertEquals(listOf(null), message("WebStorage.pigeon_defaultConstructor", 7))
        assertTrue(manager.getInstance(7) is WebStorage)
        assertEquals(listOf(null), message("InstanceCreator.pigeon_defaultConstructor", 8))
        assertTrue(manager.getInstance(8) is CreatedInstance)
        // Identifier 7 is taken, so the call fails with [exception simple name, its toString, a
        // "Cause: ..., Stacktrace: ..." string].
        val error = message("InstanceCreator.pigeon_defaultConstructor", 7) as List<*>
        assertEquals("IllegalArgumentException", error[0])
        assertTrue(error[1].toString().startsWith("java.lang.IllegalArgumentException"))
        assertTrue(error[2].toString().startsWith("Cause: null, Stacktrace: java.lang.IllegalArgumentException"))
    }

    @Test
    fun removeDestroysAndDropsTheStrongReferenceAndClearEmptiesAll() {
        val webView = ManagedWebView(activity)
        manager.addInstance(9, webView)
        manager.addInstance(10, "kept")
        // Only the strong reference to 9 goes; the WebView is destroyed, but its weak entry and
        // identifier stay.
        assertEquals(listOf(null), message("InstanceManager.removeStrongReference", 9))
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertEquals(setOf(10L), manager.strongInstances.keys)
        assertEquals(setOf(9L, 10L), manager.weakInstances.keys)
        assertEquals(9L, manager.identifiers[webView])
        // clear empties all four maps, including the weak entries that removeStrongReference
        // keeps.
        assertEquals(listOf(null), message("InstanceManager.clear", 0))
        assertTrue(listOf(manager.identifiers, manager.weakInstances, manager.strongInstances, manager.referencesById).all { it.isEmpty() })
    }

    @Test
    fun flutterApiRepliesReachTheCallback() {
        for ((dispatchId, api) in listOf(1 to "WebView", 2 to "WebViewClient", 4 to "WebViewPoint", 5 to "X509Certificate")) {
            val results = ArrayList<Result<Unit>>()
            // Ids 1 and 4 take a CallbackHolder, and ids 2 and 5 a CallbackBox.
            val target: Any = if (dispatchId == 1 || dispatchId == 4) CallbackHolder { results += it } else CallbackBox { results += it }
            val dispatcher = CallbackDispatcher(target, dispatchId)
            // [null] is a success, a three-element list becomes an ApiError with code, message and
            // details, and a null reply becomes "channel-error" naming the pigeon_newInstance
            // channel.
            dispatcher.onReply(listOf(null))
            dispatcher.onReply(listOf("code", "message", "details"))
            dispatcher.onReply(null)
            val errors = results.map { it.exceptionOrNull() as ApiError }
            assertEquals(listOf("code", "message", "details"), errors[0].let { listOf(it.code, it.errorMessage, it.details) })
            assertEquals("channel-error", errors[1].code)
            assertEquals(
                "Unable to establish connection on channel: '$pigeon$api.pigeon_newInstance'.",
                errors[1].errorMessage,
            )
            // Only two errors, because the first reply succeeded.
            assertEquals(2, errors.size)
        }
    }
}
