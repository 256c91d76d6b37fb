package pro.zalvidor.claudectl.autoapprove

/**
 * One allowlist entry, parsed into the form the frontier classifies against.
 *
 * An entry is a bare tool name or `Tool(argument)`. For a command-running tool, `npm:*` grants `npm` with any
 * argument, while `git status` with no `:*` grants only that exact command.
 * [prefix] and [exact] are the two resulting arms and are never both set; both are null for a bare tool name.
 * [tool] is written verbatim from the entry.
 */
data class ToolRule(
    val tool: String,
    val prefix: String? = null,
    val exact: String? = null,
    val raw: String,
) {

    public companion object {
        /**
         * The argument group is greedy and anchored at the end, so `Bash(echo (x))` yields `echo
         * (x)`. Any text after the closing parenthesis fails the match.
         */
        private val SYNTAX = Regex("""^([A-Za-z_][A-Za-z0-9_]*)\s*(?:\((.*)\))?$""")

        /** Parses one rule, or null when [text] is not recognizable rule syntax. */
        fun parse(text: String): ToolRule? {
            val trimmed = text.trim()
            if (trimmed.isEmpty()) return null
            // The dot does not match line breaks, so an argument spanning lines is rejected.
            val match = SYNTAX.matchEntire(trimmed) ?: return null
            val tool = match.groupValues[1]
            // Null means there were no parentheses. `()` and `(  )` both trim to empty and are
            // refused below.
            val argument = match.groups[2]?.value?.trim()
            if (argument == null) return ToolRule(tool, raw = trimmed)              // A bare name.
            if (argument.isEmpty()) return null                                     // `Tool()`: an empty argument names nothing.
            return when {
                argument == "*" -> ToolRule(tool, prefix = "", raw = trimmed)       // `Tool(*)`: the tool, any use.
                argument.endsWith(":*") ->                                          // `Cmd :*`: the command and any args.
                    ToolRule(tool, prefix = normalise(argument.removeSuffix(":*")), raw = trimmed)

                else -> ToolRule(tool, exact = normalise(argument), raw = trimmed)  // One exact command line.
            }
        }

        /** Trims [text] and collapses each run of whitespace into a single space. */
        fun normalise(text: String): String = text.trim().replace(Regex("""\s+"""), " ")
    }
}
