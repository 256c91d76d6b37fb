package pro.zalvidor.claudectl.agent

/**
 * Keeps a Linux desktop from sleeping while agents run, through `gnome-session-inhibit` on the
 * user's D-Bus session bus.
 *
 * Everything here is a pure function over text read elsewhere.
 */
object SleepInhibitor {

    /**
     * A POSIX sh line that prints the user's session bus socket path, but only when
     * `gnome-session-inhibit` is installed and the socket exists.
     */
    val PROBE: String =
        "command -v $COMMAND >/dev/null 2>&1" +
            " && bus=\"/run/user/\$(id -u)/bus\"" +
            " && [ -S \"\$bus\" ]" +
            " && echo \"\$bus\""

    /**
     * The bus socket path the probe reported, or null when no inhibitor can run on the host.
     *
     * Only an absolute path ending in `/bus` and containing no space is accepted, since the path is
     * later placed into another command.
     */
    fun busPath(output: String): String? {
        // Only the last line counts, so text printed before the echo is skipped. Empty output
        // still yields one empty line, which fails the checks below and gives null.
        val path = output.trim().lines().lastOrNull()?.trim() ?: return null
        // A path like /run/user/1000/bus passes; one with a space is refused because it would
        // split when placed into another command.
        return path.takeIf { it.startsWith("/") && it.endsWith("/bus") && ' ' !in it }
    }

    /** The D-Bus address for the probed socket [path]. */
    fun busAddress(path: String): String = "unix:path=$path"

    /** The long-lived inhibitor command, as exec arguments rather than one string. */
    fun arguments(reason: String): List<String> =
        listOf(COMMAND, "--inhibit", WHAT, "--reason", reason)

    /** The inhibitor helper binary. */
    const val COMMAND = "gnome-session-inhibit"

    /** The environment variable that points the helper at the user's session bus. */
    const val BUS_VARIABLE = "DBUS_SESSION_BUS_ADDRESS"

    /** What the inhibitor blocks: suspend and idle. */
    private const val WHAT = "suspend:idle"
}
