/*
 * Holds a session brief and derives a short name from its goal. It takes the first non-blank line
 * and cuts it at the first sentence end. It then drops everything from the first clause-starting
 * word onward and trims the result to whole words within 40 characters.
 */
package pro.zalvidor.claudectl.agent

data class SessionBrief(
    val goal: String,
    val boundaries: List<String> = emptyList(),
    val doneCriteria: String = "",
    val finalAction: FinalAction = FinalAction.REPORT,
    val budget: BriefBudget = BriefBudget.DEFAULT,
    val skipPlan: Boolean = false,
) {
    val isBlank: Boolean get() = goal.isBlank()

    fun suggestedName(): String = suggestName(goal)

    companion object {
        const val MAX_NAME_LENGTH = 40

        private val CLAUSE_STARTERS = listOf(
            "чтобы", "потому что", "поскольку", "так как", "когда", "после того как", "если", "который",
            "которые", "because", "after", "so that", "when", "while", "which", "that", "since",
        )

        // Builds a short name from the first non-blank line, cut before any subordinate clause.
        fun suggestName(goal: String): String {
            // A blank goal falls back to its first line, so first never throws; the empty text
            // then returns "".
            val firstLine = goal.lineSequence().first { it.isNotBlank() || goal.isBlank() }
            val text = Regex("\\s+").replace(firstLine.trim(), " ")
            if (text.isEmpty()) return ""
            // This splits only where the punctuation is followed by a space or the end of the
            // text, so "Fix v1.2 bug. Then ship" keeps "Fix v1.2 bug".
            val cut = Regex("[.!?;]+(\\s|$)").split(text, 0)[0].trim()
            val words = cut.split(' ')
            // A starter matches at word index 1 or later, compared case-insensitively word by
            // word; "Fix login when token expires" gives clauseAt 2, keeping "Fix login".
            val clauseAt = words.indices.firstOrNull { i ->
                i > 0 && CLAUSE_STARTERS.any { starter ->
                    val parts = starter.split(' ')
                    words.drop(i).take(parts.size).map { it.lowercase() } == parts
                }
            }
            val kept = (if (clauseAt != null) words.take(clauseAt) else words).joinToString(" ")
            if (kept.isNotBlank()) return capWords(kept)
            // This is reached when the text starts with sentence punctuation, as in "...", leaving
            // cut empty.
            return capWords(if (cut.isBlank()) text else cut)
        }

        private fun capWords(text: String): String {
            if (text.length <= MAX_NAME_LENGTH) return text
            return buildString {
                for (word in text.split(' ')) {
                    // Whole words are added while the name plus a joining space stays within 40
                    // characters, and the first word is always kept.
                    if (isNotEmpty() && length + 1 + word.length > MAX_NAME_LENGTH) break
                    if (isNotEmpty()) append(' ')
                    append(word)
                }
            }.ifEmpty { text.take(MAX_NAME_LENGTH) }
        }
    }
}
