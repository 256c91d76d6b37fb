package pro.zalvidor.claudectl.screen

/** UI-facing screen-stream state. */
enum class ScreenPhase { IDLE, STARTING, NEEDS_PASSWORD, STREAMING, PAUSED, FAILED }
