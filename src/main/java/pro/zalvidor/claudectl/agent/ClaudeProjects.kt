/*
 * Builds shell commands that look for Claude session `.jsonl` files under
 * `$HOME/.claude/projects/<slug>`, and parses their output. The caller runs hasHistoryProbe's
 * command and passes the result to probeSaysYes, or runs listSessionsCommand and passes the result
 * to parseSessions, which calls previewOf on each first user line.
 */
package pro.zalvidor.claudectl.agent

object ClaudeProjects {

    /**
     * Each character that is not an ASCII letter or digit becomes '-', so the length stays the
     * same: "/home/a.b" gives "-home-a-b".
     */
    fun slug(absoluteDirectory: String): String =
        absoluteDirectory.map { ch -> if (ch.isLetterOrDigit() && ch.code < 128) ch else '-' }.joinToString("")

    private const val PREVIEW_BYTES = 400
    private const val PREVIEW_CHARS = 120

    fun hasHistoryProbe(absoluteDirectory: String): String {
        // Only the slug is single-quoted, so `$HOME` still expands and the unquoted `*.jsonl` glob
        // still matches.
        val dir = "\"\$HOME\"/.claude/projects/" + ShellQuoting.singleQuote(slug(absoluteDirectory))
        return "ls $dir/*.jsonl >/dev/null 2>&1 && echo yes || echo no"
    }

    fun probeSaysYes(output: String): Boolean = output.trim().equals("yes", ignoreCase = true)

    fun listSessionsCommand(absoluteDirectory: String): String {
        val dir = "\"\$HOME\"/.claude/projects/" + ShellQuoting.singleQuote(slug(absoluteDirectory))
        // Prints one tab-separated line per file: id, modification time and first user line. The
        // `[ -e ]` test skips the literal pattern the shell leaves when nothing matches.
        val loop = "for f in $dir/*.jsonl; do" +
            " [ -e \"\$f\" ] || continue;" +
            " id=\$(basename \"\$f\" .jsonl);" +
            " ts=\$(stat -c %Y \"\$f\" 2>/dev/null || echo 0);" +
            " first=\$(grep -m1 '\"type\":\"user\"' \"\$f\" | head -c $PREVIEW_BYTES | tr '\\t\\n' '  ');" +
            " printf '%s\\t%s\\t%s\\n' \"\$id\" \"\$ts\" \"\$first\";" +
            " done"
        return "$loop | sort -k2 -nr"
    }

    fun parseSessions(output: String): List<ClaudeSession> =
        output.lineSequence().mapNotNull { line ->
            val parts = line.split('\t', limit = 3)
            // The limit of 3 keeps tabs inside the preview. Lines without an id are dropped, and a
            // time that is not a number becomes 0.
            if (parts.size < 2) return@mapNotNull null
            val id = parts[0].trim().takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            ClaudeSession(id, parts[1].trim().toLongOrNull() ?: 0L, previewOf(parts.getOrNull(2) ?: ""))
        }.toList()

    fun previewOf(rawLine: String): String {
        val marker = "\"content\":\""
        val start = rawLine.indexOf(marker)
        if (start < 0) return ""
        val out = StringBuilder()
        var i = start + marker.length
        while (i < rawLine.length && out.length < PREVIEW_CHARS) {
            val c = rawLine[i]
            when {
                // `\n`, `\r` and `\t` each become a space, and `\"` becomes a quote. Only an
                // unescaped quote ends the text.
                c == '\\' && i + 1 < rawLine.length -> {
                    when (rawLine[i + 1]) {
                        'n', 'r', 't' -> out.append(' ')
                        'u' -> {} // only the `\u` pair is skipped; its hex digits follow as plain text
                        else -> out.append(rawLine[i + 1])
                    }
                    i += 2
                }
                c == '"' -> break
                else -> { out.append(c); i++ }
            }
        }
        val text = out.toString().trim()
        // Content starting with '<' or "Caveat:" yields no preview.
        return if (text.startsWith("<") || text.startsWith("Caveat:")) "" else text
    }

}
