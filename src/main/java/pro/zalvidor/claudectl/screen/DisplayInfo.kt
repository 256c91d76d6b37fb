package pro.zalvidor.claudectl.screen

// What DisplayProbe found on the host. `hasGui` also counts sessions of other users.
data class DisplayInfo(
    val user: String? = null,
    val sessions: List<GraphicalSession> = emptyList(),
    val xDisplays: List<Int> = emptyList(),
    val vncListeners: Map<Int, String> = emptyMap(),
    val tools: Set<String> = emptySet(),
) {
    val vncPorts: List<Int> get() = vncListeners.keys.sorted()

    val hasGui: Boolean get() = sessions.isNotEmpty() || xDisplays.isNotEmpty() || vncPorts.isNotEmpty()

    /**
     * Listeners already running come first, in port order, then displays x11vnc could be started
     * on.
     */
    val sources: List<ScreenSource>
        get() = vncPorts.map { ScreenSource.Running(it, vncListeners.getValue(it)) } +
            adHocDisplays().map { ScreenSource.AdHocX11(it) }

    // Only set when there is a GUI but no source to show it from.
    val hint: ScreenHint?
        get() {
            if (!hasGui || sources.isNotEmpty()) return null
            // A session counts as the user's own when either user is unknown.
            val own = sessions.filter { user == null || it.user == null || it.user == user }
            return when {
                // This is checked before the Wayland cases and applies only when every session
                // belongs to someone else.
                sessions.isNotEmpty() && own.isEmpty() -> ScreenHint.OTHER_USER

                own.any { it.type == "wayland" } && "grdctl" in tools -> ScreenHint.GNOME_WAYLAND

                own.any { it.type == "wayland" } -> ScreenHint.WAYLAND

                else -> ScreenHint.INSTALL_X11VNC
            }
        }

    /**
     * This throws NoSuchElementException when every port from 5950 to 5999 is taken.
     */
    fun freePort(): Int = (AD_HOC_FIRST_PORT..DisplayProbe.VNC_PORTS.last).first { it !in vncPorts }

    // Displays x11vnc could be started on. Without a session list every X socket counts; otherwise only the
    // user's own X11 sessions, active ones first.
    private fun adHocDisplays(): List<Int> {
        if ("x11vnc" !in tools) return emptyList()
        if (sessions.isEmpty()) return xDisplays
        // Unlike in hint, a session without a user is left out here when the user is known.
        return sessions.filter { it.type == "x11" && (user == null || it.user == user) }
            .sortedByDescending { it.active }
            .mapNotNull { it.displayNumber }.distinct()
    }

    companion object {
        const val AD_HOC_FIRST_PORT = 5950
    }
}
