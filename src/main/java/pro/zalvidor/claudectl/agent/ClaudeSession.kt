package pro.zalvidor.claudectl.agent

/** A Claude Code session: its id, last-modified time in seconds, and a short preview. */
data class ClaudeSession(
    val id: String,
    val modifiedAtSeconds: Long,
    val preview: String
)
