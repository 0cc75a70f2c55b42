/*
 * Starts the app under Robolectric and checks the exact set of channel names with handlers. It
 * also checks that SharedState.pushChannel is the "teg_push" channel on the same messenger, and
 * that destroying the activity removes only the Square handler among those checked.
 */
package com.syririx.tegrover

import app.support.SharedState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startRegistersEveryChannelAndDestroyDetachesSquarePos() {
        val controller = startApp()
        val messenger = controller.get().messenger
        val pigeon = "dev.flutter.pigeon.webview_flutter_android."
        // The sets must be equal, so adding or dropping any channel fails this test.
        assertEquals(
            setOf(
                "rn_legacy_secure", "teg_app_update", "teg/square_pos", "teg_heic", "teg_push",
                pigeon + "WebStorage.pigeon_defaultConstructor", pigeon + "InstanceCreator.pigeon_defaultConstructor",
                pigeon + "InstanceManager.removeStrongReference", pigeon + "InstanceManager.clear",
            ),
            messenger.handlers.keys,
        )
        assertSame(messenger, SharedState.pushChannel!!.messenger)
        assertEquals("teg_push", SharedState.pushChannel!!.name)
        controller.destroy()
        // Only the Square channel is checked after destroy; the others may remain.
        assertFalse("teg/square_pos" in messenger.handlers)
    }
}
