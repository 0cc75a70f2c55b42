/*
 * Feeds CallbackDispatcher with location targets and records, in calls, what reaches a fake
 * ChannelResult: successes as the value and errors as [code, message]. ServiceStatusCheck with id
 * 14 answers from a finished settings task. Ids 12, 13 and 3 route onSuccess and onFailure to a
 * location source, a position callback and a ValueHandler.
 */
package com.syririx.tegrover

import android.location.Location
import app.plugin.callback.CallbackDispatcher
import errors.ErrorCode
import functions.ValueHandler
import handlers.PositionCallback
import location.FusedLocationSource
import location.ServiceStatusCheck
import messaging.ChannelResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import settings.LocationStates
import settings.SettingsPayload
import settings.SettingsResponse
import tasks.PendingTask

@RunWith(RobolectricTestRunner::class)
class LocationCallbacksTest {
    /**
     * Collects calls in arrival order; each test instance starts with a new list.
     */
    private val calls = ArrayList<Any?>()
    private val result =
        object : ChannelResult {
            override fun success(result: Any?) { calls += result }

            override fun error(code: String, message: String?, details: Any?) { calls.add(listOf(code, message)) }

            override fun notImplemented() {}
        }

    @Test
    fun serviceStatusAnswersWhetherAnyProviderIsUsable() {
        val disabled = listOf("locationServicesDisabled", ErrorCode.locationServicesDisabled.toDescription())
        // A failed task, or a successful one without a response, answers the disabled error.
        // Either state flag being true answers true. Both false, or no states at all, answers
        // false.
        val cases =
            listOf(
                PendingTask(false, null) to disabled,
                PendingTask(true, null) to disabled,
                PendingTask(true, SettingsResponse(SettingsPayload(LocationStates(true, false)))) to true,
                PendingTask(true, SettingsResponse(SettingsPayload(LocationStates(false, true)))) to true,
                PendingTask(true, SettingsResponse(SettingsPayload(LocationStates(false, false)))) to false,
                PendingTask(true, SettingsResponse(SettingsPayload(null))) to false,
            )
        val dispatcher = CallbackDispatcher(ServiceStatusCheck(result), 14)
        // All cases go through one dispatcher, so calls must match the expected list in order.
        cases.forEach { (task, _) -> dispatcher.onComplete(task) }
        assertEquals(cases.map { it.second }, calls)
    }

    @Test
    fun successAndFailureReachTheirTargets() {
        val source = FusedLocationSource("options")
        CallbackDispatcher(source, 12).onSuccess(SettingsResponse(SettingsPayload(null)))
        // Checks that the source made its request with the options it was built with.
        assertSame("options", source.requested)

        val position =
            object : PositionCallback {
                override fun onPosition(location: Location?) { calls += location }

                override fun onError(code: ErrorCode) { calls += code }
            }
        val location = Location("gps")
        CallbackDispatcher(position, 13).onSuccess(location)
        CallbackDispatcher(position, 13).onSuccess(null)
        // A location and a null both pass straight through, while any failure becomes
        // errorWhileAcquiringPosition.
        CallbackDispatcher(position, 13).onFailure(RuntimeException("lost"))
        // Id 3 hands the value to the ValueHandler.
        CallbackDispatcher(ValueHandler { calls += it }, 3).onSuccess("value")
        assertEquals(listOf(location, null, ErrorCode.errorWhileAcquiringPosition, "value"), calls)
    }
}
