package pro.zalvidor.claudectl.agent

/**
 * Recognises the common ways Claude Code asks for permission in its PTY
 * output.
 */
object PermissionPromptPatterns {
  private val PATTERNS: List<Regex> = listOf(
    Regex("""do you want to (proceed|make|allow|run)""", RegexOption.IGNORE_CASE),
    Regex("""\byes,\s*(and\s+)?(don'?t\s+ask\s+again|allow\s+all)\b""", RegexOption.IGNORE_CASE),
    Regex("""\bno,\s*and\s+tell\s+claude\b""", RegexOption.IGNORE_CASE),
    Regex("""вы хотите (продолжить|разрешить)""", RegexOption.IGNORE_CASE),
  )

  // A tool invocation renders as `Tool(args)`, or as a `Tool command` header
  // with the argument text on a following line.
  private val TOOL_LINE = Regex("""([A-Z][A-Za-z]*)\((.*?)\)""")
  private val TOOL_HEADER = Regex("""^([A-Z][A-Za-z]*)\s+(?:command|file|tool|request)$""")

  // Phrases that contain a permission-shaped word but are not blocking dialogs.
  private val NOT_A_PROMPT = listOf(
    Regex("""\bnot\s+now\b""", RegexOption.IGNORE_CASE),
    Regex("""\byes,\s*try\s+it\b""", RegexOption.IGNORE_CASE),
    Regex("""\bdo you trust the files\b""", RegexOption.IGNORE_CASE),
  )

  fun looksLikePrompt(text: String): Boolean {
    // Exclusions win: text matching any of them is never a prompt, whatever else it contains.
    if (NOT_A_PROMPT.any { it.containsMatchIn(text) }) return false
    return PATTERNS.any { it.containsMatchIn(text) }
  }

  /**
   * The tool and argument text of the most recent invocation on screen, or
   * null when no invocation is found.
   */
  fun extractInvocation(text: String): Pair<String, String>? =
    fromHeader(text) ?: TOOL_LINE
      .findAll(text)
      .map { it.groupValues[1] to it.groupValues[2] }
      .lastOrNull { (name) -> name.first().isUpperCase() }

  /**
   * extractInvocation prefers this header form, even when a Tool(args) match appears later in the
   * text.
   */
  private fun fromHeader(text: String): Pair<String, String>? {
    val lines = text.lines().map(String::trim)
    // The last header is taken as the most recent invocation.
    val headerAt = lines.indexOfLast(TOOL_HEADER::matches)
    if (headerAt < 0) return null
    val tool = TOOL_HEADER.matchEntire(lines[headerAt])?.groupValues?.get(1) ?: return null
    // Returns null when no non-empty line follows the header.
    val args = lines.drop(headerAt + 1).firstOrNull { it.isNotEmpty() } ?: return null
    return tool to args
  }
}
