package com.syririx.tegrover

import android.os.Looper
import messaging.ChannelCall
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

fun startApp() = Robolectric.buildActivity(MainActivity::class.java).setup()

val MainActivity.messenger get() = engine!!.executor.messenger

/** Sends [method] on [channel] as the Dart side would; the replies land in the returned list. */
fun MainActivity.send(channel: String, method: String, arguments: Any? = null): List<Any?> =
    ArrayList<Any?>().also { replies -> messenger.dispatch(channel, ChannelCall(method, arguments)) { replies += it } }

/** Runs the main looper until the one reply has come, and returns it. */
fun await(replies: List<Any?>): Any? {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (replies.isNotEmpty()) return replies.single()
        Thread.sleep(10)
    }
    throw AssertionError("no reply")
}

fun MainActivity.call(channel: String, method: String, arguments: Any? = null) = await(send(channel, method, arguments))
