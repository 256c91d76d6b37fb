package pro.zalvidor.claudectl.ui

import android.net.Uri

/**
 * A file picked for upload: its source [uri], display [fileName], size in bytes and the
 * remote [targetPath] it goes to.
 */
data class PendingUpload(
    val uri: Uri,
    val fileName: String,
    val sizeBytes: Long,
    val targetPath: String,
)
