package pro.zalvidor.claudectl.ui

/** One executed command, as shown in the history list. */
data class ExecEntry(
    val id: Long,
    val directory: String,
    val command: String,
    val stdout: String = "",
    val stderr: String = "",
    val exitCode: Int? = null,
    val error: String? = null,
    val startedAt: Long,
)
