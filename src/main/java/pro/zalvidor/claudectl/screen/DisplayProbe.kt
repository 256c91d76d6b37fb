/*
 * Turns the tagged lines printed by COMMAND into a DisplayInfo. parse() splits each line into a
 * kind word and a payload, merges per-session properties by session id, and collects X socket
 * numbers and tool names. It keeps only listeners whose port is in VNC_PORTS and whose bind
 * address tunnelHostFor maps to a loopback host. Only sessions that count as graphical reach the
 * result.
 */
package pro.zalvidor.claudectl.screen

object DisplayProbe {

    // Shell script whose output parse() reads: one tagged fact per line (user, session, xsocket, listen, tool).
    const val COMMAND =
        "export LC_ALL=C; " +
            "echo \"user \$(id -un 2>/dev/null)\"; " +
            "for s in \$(loginctl list-sessions --no-legend 2>/dev/null | awk '{print \$1}'); do " +
            "loginctl show-session \"\$s\" -p Type -p Display -p Name -p Active 2>/dev/null | sed \"s/^/session \$s /\"; " +
            "done; " +
            "for x in /tmp/.X11-unix/X*; do [ -S \"\$x\" ] && echo \"xsocket \${x##*/X}\"; done; " +
            "ss -ltnH 2>/dev/null | awk '{print \"listen\", \$4}'; " +
            "for t in x11vnc wayvnc grdctl; do command -v \"\$t\" >/dev/null 2>&1 && echo \"tool \$t\"; done; " +
            "true"

    /**
     * Inclusive 5900..5999; listen lines outside it are dropped, and AdHocVnc.command requires its
     * port to lie here.
     */
    val VNC_PORTS = 5900..5999

    private val IPV4_ANY = setOf("0.0.0.0", "*")
    private const val IPV4_LOOPBACK = "127.0.0.1"

    fun parse(stdout: String): DisplayInfo {
        var user: String? = null
        val sessions = LinkedHashMap<String, GraphicalSession>()
        // Ascending and free of duplicates, so a repeated socket number appears once.
        val xDisplays = sortedSetOf<Int>()
        val vncListeners = sortedMapOf<Int, String>()
        val tools = linkedSetOf<String>()

        for (raw in stdout.lineSequence()) {
            val line = raw.trim()
            val space = line.indexOf(' ')
            // Skips lines with no space, such as a bare user tag when id printed nothing, which
            // leaves user null.
            if (space <= 0) continue
            val kind = line.substring(0, space)
            val rest = line.substring(space + 1).trim()
            when (kind) {
                "user" -> user = rest.ifEmpty { null }
                "session" -> {
                    // For session 3 Type=x11, id is 3, key Type and value x11; each property line
                    // updates a copy of what earlier lines built.
                    val id = rest.substringBefore(' ')
                    val kv = rest.substringAfter(' ', "")
                    val key = kv.substringBefore('=')
                    val value = kv.substringAfter('=', "")
                    val current = sessions[id] ?: GraphicalSession(id)
                    // Unknown keys leave the session unchanged; Active is true only for the exact
                    // value yes.
                    sessions[id] = when (key) {
                        "Type" -> current.copy(type = value)
                        "Display" -> current.copy(display = value.ifEmpty { null })
                        "Name" -> current.copy(user = value.ifEmpty { null })
                        "Active" -> current.copy(active = value == "yes")
                        else -> current
                    }
                }
                "xsocket" -> rest.toIntOrNull()?.let(xDisplays::add)
                "tool" -> tools += rest
                "listen" -> {
                    // The port follows the last colon; IPv6 hosts contain colons themselves.
                    val portText = rest.substringAfterLast(':')
                    // For [::1]:5901 this yields addr [::1] and port 5901; for *:5900, addr * and
                    // port 5900.
                    val addr = rest.substringBeforeLast(':')
                    val port = portText.toIntOrNull() ?: continue
                    if (port !in VNC_PORTS) continue
                    // Any other bind address maps to null and the line is skipped.
                    val tunneled = tunnelHostFor(addr) ?: continue
                    // An IPv4 loopback entry for a port is never replaced.
                    if (vncListeners[port] != IPV4_LOOPBACK) vncListeners[port] = tunneled
                }
            }
        }
        return DisplayInfo(
            user = user,
            sessions = sessions.values.filter { it.isGraphical },
            xDisplays = xDisplays.toList(),
            vncListeners = vncListeners,
            tools = tools,
        )
    }

    // The host to forward a listener to, or null to forward nothing. Wildcard and IPv4 loopback binds map to
    // 127.0.0.1, IPv6 loopback binds to ::1.
    private fun tunnelHostFor(addr: String): String? = when {
        addr in IPV4_ANY || addr.startsWith("127.") || addr == "[::]" || addr == "::" -> IPV4_LOOPBACK
        addr == "[::1]" || addr == "::1" -> "::1"
        else -> null
    }
}
