package pro.zalvidor.claudectl.ui

import kotlin.math.roundToLong

/** Pure UI-side formatters. Localised strings live in the composable. */
object UsageFormat {

    /** "4.8M" / "412k" style token count: `>=1M` shows M, `>=1k` shows k, otherwise raw. */
    fun tokens(count: Int): String = when {
        // From 10M upward, or for whole millions, the count is shown as an integer;
        // otherwise with one decimal.
        count >= 1_000_000 -> {
            val millions = count / 1_000_000.0
            // For example, 4_800_000 gives "4.8M", 3_000_000 gives "3M" and 12_345_678 gives
            // "12M". The one-decimal form uses the default locale, so the separator may be a
            // comma.
            if (millions >= 10.0 || millions % 1.0 == 0.0) {
                "${millions.roundToLong()}M"
            } else {
                "%.1fM".format(millions)
            }
        }
        // Adding 500 rounds to the nearest thousand, so 412_499 gives "412k" and 999_500 gives
        // "1000k".
        count >= 1_000 -> "${(count + 500) / 1_000}k"
        else -> count.toString()
    }

    /** Minutes until reset, or null when the reset time is missing, non-positive or already past. */
    fun minutesUntil(resetsAtEpochSeconds: Long?, nowMillis: Long): Long? {
        val reset = resetsAtEpochSeconds?.takeIf { it > 0 } ?: return null
        // The milliseconds are truncated to whole seconds before subtracting.
        val delta = reset - (nowMillis / 1000)
        if (delta <= 0) return null
        // rounds up to whole minutes
        return (delta + 60 - 1) / 60
    }

    /** Whole hours + remaining whole minutes from a raw minute count. */
    fun hoursAndMinutes(minutes: Long): Pair<Long, Long> = (minutes / 60) to (minutes % 60)

    /** Whole minutes since [readAt], clamped at 0. */
    fun minutesSince(readAt: Long, nowMillis: Long): Long = ((nowMillis - readAt).coerceAtLeast(0)) / 60_000
}
