package pro.zalvidor.claudectl.screen

/** A logind session; graphical when [type] is x11 or wayland. */
data class GraphicalSession(
    val id: String,
    val type: String = "",
    val display: String? = null,
    val user: String? = null,
    val active: Boolean = false,
) {
    /**
     * The match is exact and case-sensitive, so "tty" or an empty type is not graphical.
     */
    val isGraphical: Boolean get() = type == "x11" || type == "wayland"

    /** X display number from a logind Display like `":1"` (or `":1.0"`). */
    val displayNumber: Int? get() = display?.removePrefix(":")?.substringBefore('.')?.toIntOrNull()
}
