/*
 * Snapshot of the remote file browser: the listing, an optional kind filter, load and error state,
 * and transfers in flight, with uploads reusing the download progress type.
 */
package pro.zalvidor.claudectl.ui

import pro.zalvidor.claudectl.files.FileKind
import pro.zalvidor.claudectl.files.RemoteFile

/**
 * The defaults describe an idle browser at "~" with nothing listed, filtered or transferring.
 */
data class FilesUiState(
    val directory: String = "~",
    val entries: List<RemoteFile> = emptyList(),
    val filter: FileKind? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val picking: Boolean = false,
    val download: DownloadUiState? = null,
    val upload: DownloadUiState? = null,
    /** An upload that stopped partway, if any. */
    val interruptedUpload: InterruptedUpload? = null,
    val workspaceId: String? = null,
    val workspaceRoot: String? = null,
)
