package pro.zalvidor.claudectl.agent

/** Decides whether an agent is *asking* — an open question the user must answer — or finished with a statement. */
object AgentQuestion {
    private const val LOOKBACK_LINES = 12

    /** A line ending in `?`, allowing trailing box-drawing/markup noise. */
    private val QUESTION = Regex("""\?\s*[│|╮╯>»\])]*\s*$""")

    fun isAsking(tail: String): Boolean {
        if (tail.isBlank()) return false
        // Permission prompts and option lists count as asking even without a question mark.
        if (PermissionPromptPatterns.looksLikePrompt(tail)) return true
        if (OptionListParser.parse(tail).isNotEmpty()) return true
        // Blank lines are dropped before taking the last 12, so trailing padding cannot push a
        // question out of range.
        return tail.lineSequence()
            .map(String::trim)
            .filter(String::isNotEmpty)
            .toList()
            .takeLast(LOOKBACK_LINES)
            .any(QUESTION::containsMatchIn)
    }
}
