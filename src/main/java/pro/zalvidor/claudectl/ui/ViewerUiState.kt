package pro.zalvidor.claudectl.ui

import java.io.File

data class ViewerUiState(
    val fileName: String = "",
    val remotePath: String = "",
    val localFile: File? = null,
    val markdown: String = "",
    /** Rendered vs source. Defaults on. */
    val renderMode: Boolean = true,
    /** Per-viewer JavaScript toggle. */
    val javaScriptEnabled: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
) {
    /**
     * True when the markdown is longer than [MAX_RENDER_CHARS] characters.
     */
    val tooLargeToRender: Boolean get() = markdown.length > MAX_RENDER_CHARS

    companion object {
        /**
         * The limit counts characters, not bytes: 1,000,000 characters still render, and 1,000,001
         * set tooLargeToRender.
         */
        const val MAX_RENDER_CHARS = 1_000_000
    }
}
