package pro.zalvidor.claudectl.agent

/** A single numbered option in an interactive terminal prompt. */
data class TerminalOption(val number: Int, val label: String, val selected: Boolean)
