package pro.zalvidor.claudectl.autoapprove

/**
 * One tool invocation, as observed by the frontier: the tool, and its command for a command-running tool or its path
 * for a file-editing one. An empty [argument] is a bare invocation or a tool called without a parenthesised argument.
 */
data class ToolInvocation(val tool: String, val argument: String = "") {

    /** Whether this tool edits files, so a rule to grant it reaches a path rather than a command. */
    val isFileEdit: Boolean
        get() = tool in EDIT_TOOLS

    /** The text a command pattern is matched against: the bare tool, or the tool followed by its command. */
    val matchText: String
        get() = if (argument.isBlank()) tool else "$tool $argument"

    public companion object {
        /**
         * Names are compared exactly and case-sensitively. Any tool not listed here counts as
         * command-running, so its argument is matched as a command.
         */
        private val EDIT_TOOLS = setOf("Edit", "Write", "MultiEdit", "NotebookEdit", "Update")
    }
}
