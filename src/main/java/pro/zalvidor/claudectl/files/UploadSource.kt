/*
 * Reads a user-picked content Uri through the app's ContentResolver for upload. persist keeps read
 * access across restarts, describe gets a name and size, and open streams the bytes.
 */
package pro.zalvidor.claudectl.files

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.io.FileNotFoundException
import java.io.InputStream

class UploadSource(private val context: Context) {

    data class Description(val name: String, val sizeBytes: Long)

    /** Keeps persistable read access to the document; failures are ignored. */
    fun persist(uri: Uri) {
        runCatching {
            context.contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
    }

    /** Resolves the display name and byte size, falling back to defaults. */
    fun describe(uri: Uri): Description {
        // A segment that itself holds slashes is cut to its final part. A blank result falls back
        // to "upload".
        var name = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "upload"
        // -1 means the size is unknown. It stays -1 when the provider has no SIZE column or stores
        // null there.
        var size = -1L
        // query may return null, leaving both fallbacks in place. Only the first row is read.
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }
                    ?.let { cursor.getString(it) }?.let { name = it }
                cursor.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 }?.let {
                    if (!cursor.isNull(it)) size = cursor.getLong(it)
                }
            }
        }
        return Description(name, size)
    }

    /**
     * openInputStream throws for a missing or unreadable Uri and may also return null, so callers
     * must handle both.
     */
    @Throws(FileNotFoundException::class)
    fun open(uri: Uri): InputStream? = context.contentResolver.openInputStream(uri)
}
