package pro.zalvidor.claudectl.files

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves files into the public Downloads folder: through MediaStore on API 29+, straight into the
 * Downloads directory below that.
 */
class DownloadStore(private val context: Context) {

    /**
     * Creates [fileName] in Downloads and lets [write] fill it. The result holds the saved file's
     * uri; on failure the partial file is removed. [write] does not close the stream.
     */
    suspend fun save(fileName: String, write: suspend (OutputStream) -> Unit): Result<Uri> =
        withContext(Dispatchers.IO) {
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) saveToMediaStore(fileName, write)
                else saveToDirectory(fileName, write)
            }
        }

    private suspend fun saveToMediaStore(fileName: String, write: suspend (OutputStream) -> Unit): Uri {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, mimeTypeOf(fileName))
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            // Hidden from other apps until the bytes are all written.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: error("cannot create $fileName in Downloads")
        try {
            val out = resolver.openOutputStream(uri) ?: error("cannot open $fileName")
            out.use { write(it) }
            resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
            return uri
        } catch (e: Throwable) {
            resolver.delete(uri, null, null)
            throw e
        }
    }

    private suspend fun saveToDirectory(fileName: String, write: suspend (OutputStream) -> Unit): Uri {
        @Suppress("DEPRECATION")
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        dir.mkdirs()
        val target = freeName(dir, fileName)
        try {
            target.outputStream().use { write(it) }
            return Uri.fromFile(target)
        } catch (e: Throwable) {
            target.delete()
            throw e
        }
    }

    /** [fileName] itself, or "name (1).ext", "name (2).ext"… when it is taken. */
    private fun freeName(dir: File, fileName: String): File {
        val base = fileName.substringBeforeLast('.')
        val ext = fileName.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        var candidate = File(dir, fileName)
        var n = 1
        while (candidate.exists()) candidate = File(dir, "$base (${n++})$ext")
        return candidate
    }

    private fun mimeTypeOf(fileName: String): String =
        MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(fileName.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"
}
