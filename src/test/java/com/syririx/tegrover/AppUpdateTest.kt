/*
 * Drives "teg_app_update" through the call helper. Replies are lists: [value] on success, [code,
 * message, details] on error, and null for an unknown method. install must start the installer on
 * a content URI from the updates provider, and only for an .apk directly in cacheDir/updates.
 * canInstall follows the package manager's install permission, and openInstallSettings opens this
 * package's unknown-sources screen.
 */
package com.syririx.tegrover

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val activity = startApp().get()
    /**
     * Created for each test so files can be written into it.
     */
    private val updates = File(activity.cacheDir, "updates").apply { mkdirs() }

    @Test
    fun installStartsTheInstallerOnTheProvidedFile() {
        val apk = File(updates, "app.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // [null] is a success that carries no value.
        assertEquals(listOf(null), activity.call("teg_app_update", "install", mapOf("path" to apk.path)))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The authority is the app's updates provider, and the path is the file name alone, as
        // uriForFile builds it.
        assertEquals(Uri.parse("content://com.syririx.tegrover.updates/app.apk"), started.data)
        assertEquals("application/vnd.android.package-archive", started.type)
        // The flags must be exactly these two: a new task plus read permission on the URI for the
        // installer.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, started.flags)
        // Reads the bytes back through the provider to show the URI resolves to the same file.
        assertArrayEquals(byteArrayOf(1, 2, 3), activity.contentResolver.openInputStream(started.data!!)!!.readBytes())
    }

    @Test
    fun installRefusesAnyFileButAnApkDirectlyInUpdates() {
        File(activity.cacheDir, "other.apk").writeBytes(byteArrayOf(1))
        File(updates, "sub").mkdirs()
        File(updates, "sub/app.apk").writeBytes(byteArrayOf(1))
        File(updates, "notes.txt").writeBytes(byteArrayOf(1))
        // Refused cases: an .apk outside updates, one in a subfolder, a "../" path that leaves
        // updates, and a file that is not an .apk; the empty map added below has no path at all.
        val paths = listOf("${activity.cacheDir}/other.apk", "$updates/sub/app.apk", "$updates/../other.apk", "$updates/notes.txt")
        for (arguments in paths.map { mapOf("path" to it) } + mapOf<String, Any>()) {
            assertEquals(listOf("app_update", "not an update file", null), activity.call("teg_app_update", "install", arguments))
            // A refusal must not start any activity.
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun canInstallAndOpenInstallSettings() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(listOf(true), activity.call("teg_app_update", "canInstall"))
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        assertEquals(listOf(false), activity.call("teg_app_update", "canInstall"))
        assertEquals(listOf(null), activity.call("teg_app_update", "openInstallSettings"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
        assertEquals(Uri.parse("package:com.syririx.tegrover"), started.data)
        // An unknown method answers null, from notImplemented.
        assertNull(activity.call("teg_app_update", "uninstall"))
    }
}
