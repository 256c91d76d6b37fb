package pro.zalvidor.claudectl.ui

/** Snapshot of the "exec a command" sheet: where it runs, whether it's running, and what has run. */
data class ExecUiState(
    val directory: String = "~",
    val running: Boolean = false,
    val history: List<ExecEntry> = emptyList(),
)
