package pro.zalvidor.claudectl.files

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * Local copies of opened remote files, kept flat in `cacheDir/previews/` (the HTML preview serves
 * them from there by name).
 */
class PreviewCache(context: Context) {

    private val root = File(context.cacheDir, "previews")

    /**
     * The cache file for [remotePath]. Its name starts with a hash of the path, so two files
     * called the same in different folders do not share a copy, and keeps [name] with every
     * character that is not URL-safe replaced, so it can be put into a URL as it stands.
     */
    fun fileFor(remotePath: String, name: String): File {
        root.mkdirs()
        val digest = MessageDigest.getInstance("SHA-256").digest(remotePath.toByteArray())
        val hash = digest.take(6).joinToString("") { "%02x".format(it) }
        val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(root, "${hash}_$safe")
    }

    /**
     * Keeps at most [MAX_FILES] files and [MAX_BYTES] bytes, removing the oldest first. The newest
     * file, the one just opened, always stays.
     */
    fun trim() {
        val files = root.listFiles()?.filter { it.isFile }?.sortedByDescending { it.lastModified() } ?: return
        var kept = 0L
        files.forEachIndexed { index, file ->
            val size = file.length()
            if (index > 0 && (index >= MAX_FILES || kept + size > MAX_BYTES)) file.delete() else kept += size
        }
    }

    private companion object {
        const val MAX_FILES = 50
        const val MAX_BYTES = 50L * 1024 * 1024
    }
}
