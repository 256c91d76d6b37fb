package pro.zalvidor.claudectl.screen

/** Immutable snapshot of everything the Screen screen renders. */
data class ScreenUiState(
    val profileId: String? = null,
    val probing: Boolean = false,
    val info: DisplayInfo? = null,
    val source: ScreenSource? = null,
    val phase: ScreenPhase = ScreenPhase.IDLE,
    val error: ScreenError? = null,
    val errorDetail: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    val desktopName: String = "",
    val quality: ScreenQuality = ScreenQuality.NORMAL,
    val fps: Int = 0,
    val bytesPerSecond: Long = 0,
    val frame: Long = 0,
    val viewOnly: Boolean = false,
    val pointerX: Float = 0f,
    val pointerY: Float = 0f,
    val hasCursorShape: Boolean = false,
    val modifiers: Set<Int> = emptySet(),
)
