package pro.zalvidor.claudectl.files

// Human-readable size labels for byte counts.
object ByteFormat {
    private val UNITS = listOf("B", "KB", "MB", "GB", "TB")

    /**
     * Counts under 1024 print exactly, negatives included. Larger values stop at TB, e.g. 1536
     * gives "1.5 KB", with a locale decimal separator.
     */
    fun format(bytes: Long): String {
        if (bytes < 1024) return "$bytes ${UNITS[0]}"
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1024 && unit < UNITS.lastIndex) {
            value /= 1024
            unit++
        }
        // One decimal under 100 (41.2 KB), none at or over it (412 KB).
        return if (value >= 100) "${value.toInt()} ${UNITS[unit]}"
        else String.format(java.util.Locale.getDefault(), "%.1f %s", value, UNITS[unit])
    }
}
