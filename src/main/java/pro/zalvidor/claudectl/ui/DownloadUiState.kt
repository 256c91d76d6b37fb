/*
 * Holds one transfer's byte counts and derives its progress for display.
 */
package pro.zalvidor.claudectl.ui

data class DownloadUiState(
    val fileName: String,
    val transferred: Long,
    val total: Long,
) {
    /**
     * A zero total gives 0, and 150 of 100 bytes clamps to 1.
     */
    val fraction: Float get() =
        if (total > 0) (transferred.toFloat() / total).coerceIn(0f, 1f) else 0f

    /**
     * Truncates toward zero, so a fraction of 0.999 reports 99.
     */
    val percent: Int get() = (fraction * 100).toInt()
}
