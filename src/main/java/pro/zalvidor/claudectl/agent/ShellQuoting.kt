/*
 * Quotes values for a POSIX shell, leaving simple tokens bare and keeping a leading ~ expandable
 * as "$HOME".
 */
package pro.zalvidor.claudectl.agent

object ShellQuoting {

    fun singleQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    private const val HOME = "\"\$HOME\""

    fun isSimple(value: String): Boolean =
        value.isNotEmpty() && value.all { it.isLetterOrDigit() || it in "-_./=:,+@%" }

    fun quoteIfNeeded(value: String): String = if (isSimple(value)) value else singleQuote(value)

    fun quotePath(path: String): String = when {
        path == "~" -> HOME
        // For "~/a b" this yields "$HOME"'/a b', which the shell reads as one word.
        path.startsWith("~/") -> HOME + singleQuote(path.substring(1))
        else -> singleQuote(path)
    }
}
