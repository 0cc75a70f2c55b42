/*
 * Serves files from cacheDir/updates through content URIs, so another app can read them without
 * file access. uriForFile builds a URI whose only path segment is the file's name, and openFile
 * maps the last segment of a URI back to that name inside updates and opens it read-only. Query,
 * insert, delete and update do nothing.
 */
package content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Serves the downloaded updates in cacheDir/updates, read-only, to the package installer.
 */
class UpdateFileProvider : ContentProvider() {
    /**
     * Nothing to set up; true reports the provider as loaded.
     */
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(
            File(File(context!!.cacheDir, "updates"), uri.lastPathSegment!!),
            ParcelFileDescriptor.MODE_READ_ONLY,
        )

    /**
     * Every URI reports the APK MIME type.
     */
    override fun getType(uri: Uri) = "application/vnd.android.package-archive"

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null

    override fun insert(uri: Uri, values: ContentValues?) = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /**
         * Only file.name is kept, so the URI resolves inside updates whatever directory the file
         * was in.
         */
        @JvmStatic
        fun uriForFile(context: Context, authority: String, file: File): Uri =
            Uri.Builder().scheme("content").authority(authority).appendPath(file.name).build()
    }
}
