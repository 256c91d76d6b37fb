package pro.zalvidor.claudectl.ssh

/**
 * POSIX host-load probe: one shell command printing one prefixed line per
 * field, with `export LC_ALL=C` up front so decimals print with dots.
 */
object HostLoadProbe {
    /** one compound probe; awk pulls MemTotal/MemAvailable out of /proc/meminfo,
     *  df -Pk reports the home filesystem in 1024-byte blocks. */
    const val COMMAND: String =
        "export LC_ALL=C; " +
            "echo \"load $(cat /proc/loadavg 2>/dev/null)\"; " +
            "echo \"cpus $(nproc 2>/dev/null)\"; " +
            "awk '/^MemTotal:|^MemAvailable:/ {print \"mem\", \$1, \$2}' /proc/meminfo 2>/dev/null; " +
            "echo \"disk $(df -Pk \"\$HOME\" 2>/dev/null | tail -1)\"; " +
            "echo \"uptime $(cat /proc/uptime 2>/dev/null)\""

    private val WHITESPACE = Regex("\\s+")

    /** parse the probe output; any value that can't parse becomes null, never fails. */
    fun parse(
        stdout: String,
        readAt: Long = 0,
    ): HostLoad {
        var load = HostLoad(readAt = readAt)
        // each line replaces only its own fields, so line order does not matter and a repeated key
        // keeps the last value.
        stdout.lineSequence().forEach { line ->
            val parts = line.trim().split(WHITESPACE).filter { it.isNotEmpty() }
            // skips a key with no value, such as `cpus` when nproc is missing, so `values.first()`
            // below never throws.
            if (parts.size < 2) return@forEach
            // values start at the first field after the key; df -P prints filesystem, total
            // blocks, used, available, so disk reads indices 1 and 3.
            val values = parts.drop(1)
            when (parts.first()) {
                "load" ->
                    load =
                        load.copy(
                            load1 = values.getOrNull(0)?.toDoubleOrNull(),
                            load5 = values.getOrNull(1)?.toDoubleOrNull(),
                            load15 = values.getOrNull(2)?.toDoubleOrNull(),
                        )
                "cpus" -> load = load.copy(cpus = values.first().toIntOrNull()?.takeIf { it > 0 })
                // awk emits one `mem KEY: KB` line per key.
                "mem" -> {
                    // awk prints the meminfo key with its trailing colon as the first value.
                    when (values.first().removeSuffix(":")) {
                        "MemTotal" -> load = load.copy(memTotalKb = values.getOrNull(1)?.toLongOrNull())
                        "MemAvailable" -> load = load.copy(memAvailableKb = values.getOrNull(1)?.toLongOrNull())
                    }
                }
                "disk" ->
                    load =
                        load.copy(
                            diskTotalKb = values.getOrNull(1)?.toLongOrNull(),
                            diskAvailableKb = values.getOrNull(3)?.toLongOrNull(),
                        )
                "uptime" -> load = load.copy(uptimeSeconds = values.first().toDoubleOrNull()?.toLong())
            }
        }
        return load
    }
}
