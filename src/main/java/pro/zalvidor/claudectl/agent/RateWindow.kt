/*
 * Flags a usage window as near its limit once usedPercent reaches 90 or more.
 */
package pro.zalvidor.claudectl.agent

data class RateWindow(
    val usedPercent: Int,
    val resetsAtEpochSeconds: Long?,
) {
    fun isNearLimit(): Boolean = usedPercent >= NEAR_LIMIT_PERCENT

    companion object {
        const val NEAR_LIMIT_PERCENT = 90
    }
}
