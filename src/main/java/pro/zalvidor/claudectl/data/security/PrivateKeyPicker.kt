package pro.zalvidor.claudectl.data.security

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

/**
 * The platform half of importing a private key: reads the picked URI into a
 * bounded buffer and hands it to [PrivateKeyFile]. Kept out of [PrivateKeyFile]
 * so the parsing stays free of a ContentResolver.
 */
object PrivateKeyPicker {
    /**
     * Key files have no common MIME type, so the picker accepts anything and
     * lets [PrivateKeyFile] decide.
     */
    val MIME_TYPES = arrayOf("*/*")

    /**
     * Reads at most [PrivateKeyFile.MAX_BYTES] plus one byte, so an oversized
     * file is still recognized as too large rather than silently truncated.
     */
    fun read(
        resolver: ContentResolver,
        uri: Uri,
    ): PrivateKeyFile.Result =
        runCatching {
            // This return leaves read itself, because runCatching is inline.
            val stream =
                resolver.openInputStream(uri)
                    ?: return PrivateKeyFile.Result.Unreadable
            val bytes =
                stream.use {
                    // One byte over the limit is enough to tell "too large" apart from "exactly at
                    // the limit".
                    val buffer = ByteArray(PrivateKeyFile.MAX_BYTES + 1)
                    var read = 0
                    // A single read may return fewer bytes than asked, so the loop keeps reading
                    // until end of stream or a full buffer.
                    while (read < buffer.size) {
                        val n = it.read(buffer, read, buffer.size - read)
                        if (n < 0) break
                        read += n
                    }
                    buffer.copyOf(read)
                }
            // Any exception from opening or reading the stream ends as Unreadable through
            // getOrDefault.
            PrivateKeyFile.parse(bytes)
        }.getOrDefault(PrivateKeyFile.Result.Unreadable)

    /** The file's display name, or the last path segment when the provider gives none. */
    fun displayName(
        resolver: ContentResolver,
        uri: Uri,
    ): String? {
        val name =
            runCatching {
                // A failed query or a null cursor yields null, which falls back to the URI.
                resolver
                    .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor ->
                        if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null
                    }
            }.getOrNull()
        // The decoded last segment can still contain '/', so only the part after the last one is
        // kept.
        return name ?: uri.lastPathSegment?.substringAfterLast('/')
    }
}
