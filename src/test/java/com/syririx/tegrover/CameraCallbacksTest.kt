/*
 * Exercises CallbackDispatcher, which wraps a target and a dispatch id and sends one kind of
 * callback to that target. attachCompleter stores the completer on the target and returns a label;
 * for some targets it also runs work that completes it, either inline or later. The other tests
 * cover the stream-update observer, images or failures reaching an ImageNode, and small routes for
 * accept, map, apply, onCompleted and matches.
 */
package com.syririx.tegrover

import android.view.View
import android.widget.TextView
import app.plugin.callback.CallbackDispatcher
import audio.AudioSourceController
import concurrent.FutureCompleter
import core.ImageHandle
import core.ObservedValue
import core.ScreenFlashListener
import functions.ValueHandler
import pipeline.AsyncTransform
import dev.fluttercommunity.workmanager.BackgroundWorker
import flash.ScreenFlashBridge
import futures.FutureResult
import handlers.AsyncLoader
import imaging.ImageNode
import impl.CameraRegistry
import impl.StreamUpdater
import impl.TagStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import processing.SettableResult
import processing.SurfaceOutputEntry
import recording.TimestampMapper
import requests.CaptureRequest
import video.CaptureOutput
import video.ValueHolder

@RunWith(RobolectricTestRunner::class)
class CameraCallbacksTest {
    /**
     * Polls up to 500 times at 10 ms, about 5 s, and returns even if still not done, leaving the
     * assertion to fail.
     */
    private fun FutureCompleter.await() = apply { repeat(500) { if (!done) Thread.sleep(10) } }

    @Test
    fun attachCompleterStoresOrCompletesIt() {
        val completer = FutureCompleter()
        val registry = CameraRegistry()
        // The label depends on the target and id; here, id 8 with a CameraRegistry stores the
        // completer as deinitCompleter.
        assertEquals("CameraRepository-deinit", CallbackDispatcher(registry, 8).attachCompleter(completer))
        val settable = SettableResult()
        assertEquals("SettableFuture hashCode: ${settable.hashCode()}", CallbackDispatcher(settable, 15).attachCompleter(completer))
        val surface = SurfaceOutputEntry()
        assertEquals("SurfaceOutputImpl close future complete", CallbackDispatcher(surface, 16).attachCompleter(completer))
        val worker = BackgroundWorker()
        // A BackgroundWorker with id 0 gets no label but still keeps the completer, as the next
        // line checks.
        assertNull(CallbackDispatcher(worker, 0).attachCompleter(completer))
        // === checks that each target holds this very completer, not a copy.
        assertTrue(listOf(registry.deinitCompleter, settable.completer, surface.closeCompleter, worker.completer).all { it === completer })

        // The executor runs each task inline, so release and completion have happened by the time
        // attachCompleter returns, which the next assertion relies on.
        val audio = AudioSourceController { it.run() }
        assertEquals("AudioSource-release", CallbackDispatcher(audio, 25).attachCompleter(completer))
        assertTrue(audio.released && completer.done)

        val loader = AsyncLoader { 42 }
        val fetched = FutureCompleter()
        // With id 9 the loader runs in the background: the label, the loader's toString followed
        // by " [fetch@", comes back at once, and 42 arrives later, hence await.
        assertTrue((CallbackDispatcher(loader, 9).attachCompleter(fetched) as String).startsWith("$loader [fetch@"))
        assertEquals(42, fetched.await().value)
        val failed = FutureCompleter()
        // A throwing loader sets the completer's exception to the thrown one, whose message is
        // "offline".
        CallbackDispatcher(AsyncLoader { error("offline") }, 9).attachCompleter(failed)
        assertEquals("offline", failed.await().exception!!.message)
    }

    @Test
    fun streamUpdateCompletesOnTheFirstValueOrIsRemovedOnCancel() {
        val updater = StreamUpdater()
        val completer = FutureCompleter()
        // The label is the stream-update key followed by the completer's hashCode in hex. The same
        // hashCode is stored as a tag under that key in the updater's TagStore.
        val label = CallbackDispatcher(CaptureOutput(), updater).attachCompleter(completer)
        val key = "androidx.camera.video.VideoCapture.streamUpdate"
        assertEquals("$key[0x${Integer.toHexString(completer.hashCode())}]", label)
        assertEquals(completer.hashCode(), (updater.state.tagBundle as TagStore).tags[key])
        updater.state.publish("first")
        // The first published value completes the completer and removes its observer.
        assertTrue(completer.done && updater.state.observers.isEmpty())

        val cancelled = FutureCompleter()
        CallbackDispatcher(CaptureOutput(), updater).attachCompleter(cancelled)
        // Cancelling removes the observer without any value being published.
        cancelled.setCancelled()
        assertTrue(updater.state.observers.isEmpty())
    }

    @Test
    fun imageAvailableHandsOnTheImageOrTheFailure() {
        val node = ImageNode()
        val image = ImageHandle()
        // A non-null image is handed straight to the node as acquired.
        CallbackDispatcher(node, 0).onImageAvailable { image }
        assertSame(image, node.acquired)
        CallbackDispatcher(node, 0).onImageAvailable { null }
        // A null image with no current request records no failure.
        assertNull(node.failure)
        node.currentRequest = CaptureRequest(5)
        CallbackDispatcher(node, 0).onImageAvailable { null }
        // With request 5 in progress, a null image becomes a failure for request 5 with error code
        // 2 and no cause.
        assertEquals(listOf(5, 2, null), node.failure!!.let { listOf(it.requestId, it.error.code, it.error.cause) })
        val closed = IllegalStateException("closed")
        CallbackDispatcher(node, 0).onImageAvailable { throw closed }
        // An exception from the image source is kept as the failure's cause.
        assertSame(closed, node.failure!!.error.cause)
    }

    @Test
    fun smallCallbacksReachTheirTargets() {
        val flash = ScreenFlashBridge()
        // With no pending listener this call does nothing; with one, the listener is called and
        // then cleared.
        CallbackDispatcher(flash, 0).onCompleted()
        var flashed = false
        flash.pendingListener = ScreenFlashListener { flashed = true }
        CallbackDispatcher(flash, 0).onCompleted()
        assertTrue(flashed && flash.pendingListener == null)

        val holder = ValueHolder()
        val value = ObservedValue()
        CallbackDispatcher(holder, 0).accept(value)
        assertSame(value, holder.latest)
        // map with id 22 passes the handler's null result through unchanged.
        assertNull(CallbackDispatcher(ValueHandler { null }, 22).map("x"))
        assertEquals("t=7", CallbackDispatcher(TimestampMapper { "t=$it" }, 0).map(7L))
        val future = FutureResult("done")
        assertSame(future, CallbackDispatcher(AsyncTransform { future }, 0).apply("in"))

        val view: View = TextView(RuntimeEnvironment.getApplication())
        // matches is true when the view is an instance of a listed class; an empty array never
        // matches.
        assertTrue(CallbackDispatcher(arrayOf<Class<*>>(View::class.java), 0).matches(view))
        assertFalse(CallbackDispatcher(arrayOf<Class<*>>(), 0).matches(view))
    }
}
