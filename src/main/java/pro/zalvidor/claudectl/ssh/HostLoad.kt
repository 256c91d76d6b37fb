package pro.zalvidor.claudectl.ssh

import kotlin.math.roundToInt

/**
 * A point-in-time read of a host's machine load/usage. Every field is
 * optional: a host may omit one (no /proc/loadavg, no awk). Figures are raw
 * kilobytes / seconds; the `*Percent` helpers derive percentages from them.
 */
data class HostLoad(
    val load1: Double? = null,
    val load5: Double? = null,
    val load15: Double? = null,
    val cpus: Int? = null,
    val memTotalKb: Long? = null,
    val memAvailableKb: Long? = null,
    val diskTotalKb: Long? = null,
    val diskAvailableKb: Long? = null,
    val uptimeSeconds: Long? = null,
    /** time this snapshot was read; 0 when unknown. */
    val readAt: Long = 0,
) {
    /**
     * true only when load, memory total and disk total are all missing; cpus or uptime alone still
     * count as empty.
     */
    val isEmpty: Boolean get() = load1 == null && memTotalKb == null && diskTotalKb == null

    /** per-core CPU pressure (1-min load / cores), clamped 0–100. */
    val cpuPercent: Int?
        get() {
            val load = load1 ?: return null
            val cores = cpus ?: return null
            if (cores <= 0) return null
            // a load at or above the core count reads as 100; load 3.0 on 4 cores gives 75, and
            // 6.0 on 4 gives 150, clamped to 100.
            return (load / cores * 100).roundToInt().coerceIn(0, 100)
        }

    val memUsedPercent: Int?
        get() = usedPercent(memTotalKb, memAvailableKb)

    val diskUsedPercent: Int?
        get() = usedPercent(diskTotalKb, diskAvailableKb)

    val memUsedKb: Long?
        get() = memTotalKb?.let { total -> memAvailableKb?.let { avail -> (total - avail).coerceAtLeast(0L) } }

    val diskUsedKb: Long?
        get() = diskTotalKb?.let { total -> diskAvailableKb?.let { avail -> (total - avail).coerceAtLeast(0L) } }

    private fun usedPercent(
        total: Long?,
        available: Long?,
    ): Int? {
        if (total == null || available == null || total <= 0L) return null
        // available above total clamps to 0 used; total 8000 with 2000 available gives 75.
        val used = (total - available).coerceIn(0L, total)
        return (used.toDouble() / total * 100).roundToInt()
    }

    companion object {
        /** utilization at/above this reads as busy. */
        const val BUSY_PERCENT = 90
    }
}
