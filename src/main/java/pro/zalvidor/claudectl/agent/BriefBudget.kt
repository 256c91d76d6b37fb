package pro.zalvidor.claudectl.agent

/**
 * What a background job is allowed to spend before it is stopped. `null` on any limit
 * switches that check off; all-null is **unlimited**.
 *
 *  - [maxMinutes] limits wall-clock time since the start.
 *  - [minContextRemainingPercent] is the least context that may remain.
 *  - [maxLimitUsedPercent] is the most of the five-hour rate window that may be used.
 */
data class BriefBudget(
    val maxMinutes: Int? = DEFAULT_MINUTES,
    val minContextRemainingPercent: Int? = DEFAULT_MIN_CONTEXT_PERCENT,
    val maxLimitUsedPercent: Int? = DEFAULT_MAX_LIMIT_PERCENT,
) {
    fun isUnlimited(): Boolean =
        maxMinutes == null && minContextRemainingPercent == null && maxLimitUsedPercent == null

    /**
     * The first limit that is exhausted, checked as time, then context, then rate limit;
     * null when none is.
     */
    fun exhausted(startedAt: Long, now: Long, usage: UsageSnapshot?): Exhaustion? {
        // Wall-clock check in milliseconds and inclusive: with 60 minutes it trips once 3,600,000
        // ms have passed.
        maxMinutes?.let { if (now - startedAt >= it * 60_000L) return Exhaustion.TIME }
        val remaining = usage?.remainingPercent
        // Missing usage or percentage never counts as exhausted; the bound is inclusive, so
        // exactly 15% left halts.
        minContextRemainingPercent?.let { if (remaining != null && remaining <= it) return Exhaustion.CONTEXT }
        val used = usage?.fiveHour?.usedPercent
        maxLimitUsedPercent?.let { if (used != null && used >= it) return Exhaustion.LIMIT }
        return null
    }

    enum class Exhaustion { TIME, CONTEXT, LIMIT }

    companion object {
        const val DEFAULT_MINUTES = 60

        const val DEFAULT_MIN_CONTEXT_PERCENT = 15

        const val DEFAULT_MAX_LIMIT_PERCENT = 90

        /**
         * All three limits are set here, so the default is not unlimited.
         */
        val DEFAULT = BriefBudget()
    }
}
