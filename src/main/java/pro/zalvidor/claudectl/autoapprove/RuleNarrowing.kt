/*
 * Sorts requested permission-rule lines into Rejected, Wide or Granted verdicts. review builds the
 * boundary tokens once and passes them to reviewOne for each line. reviewOne first rejects lines
 * with unrepresentable flags or unparsable syntax, then applies the stop list. After that it
 * grants read-only tools, marks boundary matches as wide, and hands Bash and file-editing rules to
 * their own checks. Wide verdicts for wrappers and unscoped file rules may carry a narrower
 * suggested rule.
 */
package pro.zalvidor.claudectl.autoapprove

object RuleNarrowing {

    fun review(
        requested: List<String>,
        stopList: StopList,
        boundaries: List<String> = emptyList(),
        workspacePath: String = "",
    ): List<Verdict> {
        val boundaryTokens = boundaryTokens(boundaries)
        return requested.map { reviewOne(it, stopList, boundaryTokens, workspacePath) }
    }

    fun reviewOne(
        line: String,
        stopList: StopList,
        boundaryTokens: Set<String>,
        workspacePath: String,
    ): Verdict {
        val trimmed = line.trim()
        val lower = trimmed.lowercase()
        // The check runs on the lowercased line before parsing, so "--allowedTools" is caught in
        // any case, even inside an otherwise valid rule.
        if (NOT_REPRESENTABLE.any(lower::contains)) {
            return Verdict.Rejected(trimmed, Verdict.Why.NOT_REPRESENTABLE)
        }
        val rule = ToolRule.parse(trimmed)
            ?: return Verdict.Rejected(trimmed, Verdict.Why.UNPARSABLE)

        // The stop list is tried twice: first on the tool plus its argument (empty when the rule
        // has neither exact nor prefix), then on the whole trimmed line including the tool name
        // and brackets.
        val argument = rule.exact ?: rule.prefix ?: ""
        stopList.match(ToolInvocation(rule.tool, argument))?.let {
            return Verdict.Rejected(trimmed, Verdict.Why.STOP_LIST, it)
        }
        stopList.match(trimmed)?.let {
            return Verdict.Rejected(trimmed, Verdict.Why.STOP_LIST, it)
        }

        // Read-only tools are granted after the stop list but before the boundary check, so a
        // boundary word never widens them.
        if (rule.tool in READ_ONLY_TOOLS) return Verdict.Granted(rule)
        boundaryHit(rule, boundaryTokens)?.let {
            return Verdict.Wide(rule, reason = Verdict.Why.BOUNDARY)
        }

        return when {
            rule.tool == "Bash" -> reviewBash(rule)
            rule.tool in FILE_TOOLS -> reviewFile(rule, workspacePath)
            else -> Verdict.Granted(rule)
        }
    }

    private fun reviewBash(rule: ToolRule): Verdict {
        val content = rule.exact ?: rule.prefix
        if (content.isNullOrBlank()) {
            return Verdict.Wide(rule, reason = Verdict.Why.ANY_COMMAND)
        }
        // The first word is reduced to its basename, so "/usr/bin/sudo ls" counts as the wrapper
        // "sudo".
        val first = content.split(' ').first().substringAfterLast('/')
        if (first in WRAPPERS) {
            val core = content.split(' ').drop(1).joinToString(" ")
            // A prefix rule "sudo npm test" yields the suggestion Bash(npm test:*), and an exact
            // rule keeps its exact form. No suggestion is made when the rest is empty, starts with
            // an option such as "-u", or begins with another wrapper, as in "sudo bash -c x".
            val suggestion = core
                .takeIf { it.isNotBlank() && !it.startsWith("-") && core.split(' ').first() !in WRAPPERS }
                ?.let { ToolRule.parse("Bash($it${if (rule.exact != null) ")" else ":*)"}") }
            return Verdict.Wide(rule, suggestion, Verdict.Why.WRAPPER)
        }
        return Verdict.Granted(rule)
    }

    private fun reviewFile(rule: ToolRule, workspacePath: String): Verdict {
        val target = rule.exact ?: rule.prefix
        if (target.isNullOrBlank()) {
            // With no target the rule covers every file, so a non-blank workspace yields a
            // suggestion limited to it.
            val glob = workspaceGlob(workspacePath)
            val suggestion = glob?.let { ToolRule.parse("${rule.tool}($it)") }
            return Verdict.Wide(rule, suggestion, Verdict.Why.ANY_FILE)
        }
        if (isOutsideWorkspace(target, workspacePath)) {
            return Verdict.Wide(rule, reason = Verdict.Why.OUTSIDE_WORKSPACE)
        }
        return Verdict.Granted(rule)
    }

    fun isOutsideWorkspace(path: String, workspacePath: String): Boolean {
        val target = path.trim()
        // Any ".." segment counts as outside whatever the prefix, e.g. "src/../../x".
        if (target.split('/').any { it == ".." }) return true
        val ws = workspacePath.trimEnd('/')
        return when {
            // Here "//" marks an absolute path, and one slash is dropped before comparing. With
            // workspace "/home/u/proj", "//home/u/proj/a.kt" is inside and "//etc/hosts" is
            // outside. With an empty workspace, every such path is outside.
            target.startsWith("//") -> !underWorkspace(target.substring(1), ws)
            // A single leading slash is relative to the workspace, as PathGlob resolves it.
            target.startsWith("/") -> false
            // A home-relative path is inside only when the workspace is itself written with "~"
            // and contains it.
            target.startsWith("~") -> !(ws.startsWith("~") && underWorkspace(target, ws))
            else -> false
        }
    }

    /**
     * Requiring equality or a "/" after the workspace keeps "/home/u/proj2" from counting as under
     * "/home/u/proj".
     */
    private fun underWorkspace(path: String, workspace: String): Boolean =
        workspace.isNotEmpty() && (path == workspace || path.startsWith("$workspace/"))

    private fun workspaceGlob(workspacePath: String): String? {
        val ws = workspacePath.trimEnd('/')
        if (ws.isBlank()) return null
        return when {
            ws.startsWith("/") -> "/$ws/**"
            ws.startsWith("~") -> "$ws/**"
            else -> "//$ws/**"
        }
    }

    fun boundaryTokens(boundaries: List<String>): Set<String> {
        val tokens = mutableSetOf<String>()
        for (line in boundaries) {
            // A phrase quoted with "…", `…` or '…' is a match; an apostrophe inside a word, as in
            // "don't", opens no quote.
            // First non-blank captured group of every match becomes a token.
            Regex("\"([^\"]*)\"|`([^`]*)`|(?<!\\w)'([^']*)'").findAll(line).forEach { match ->
                match.groupValues.drop(1).firstOrNull { it.isNotBlank() }?.let {
                    tokens.add(it.trim().lowercase())
                }
            }
            // Every whitespace-separated ASCII word of at least three characters with a letter in it.
            line.split(Regex("\\s+")).forEach { raw ->
                val phrase = raw.trim('"', '\'', '`', '.', ',', ';', ':')
                // For the line `never touch "prod db"` the tokens are "prod db", "never", "touch"
                // and "prod"; "db" is dropped as shorter than three characters.
                if (phrase.length >= 3 && phrase.all { it.code < 128 } && phrase.any { it.isLetter() }) {
                    tokens.add(phrase.lowercase())
                }
            }
        }
        return tokens
    }

    private fun boundaryHit(rule: ToolRule, tokens: Set<String>): String? {
        if (tokens.isEmpty()) return null
        val lower = rule.raw.lowercase()
        // Single-word tokens compare against whole words, split on anything but a-z, digits, "_",
        // "." and "-", so Bash(psql prod:*) gives bash, psql and prod. Tokens with a space are
        // matched as substrings instead.
        val words = lower.split(Regex("[^a-z0-9_.-]+")).filter { it.isNotEmpty() }.toSet()
        // The caller only tests whether a token was found, not which one.
        return tokens.firstOrNull { if (it.contains(' ')) lower.contains(it) else it in words }
    }

    val FILE_TOOLS = setOf("Edit", "Write", "MultiEdit", "NotebookEdit", "Update")

    val READ_ONLY_TOOLS = setOf(
        "Read", "Grep", "Glob", "LS", "ToolSearch", "WebSearch", "WebFetch",
    )

    /**
     * These are compared with the basename of a Bash command's first word, and a match makes the
     * rule wide instead of granted.
     */
    val WRAPPERS = setOf(
        "sudo", "su", "doas", "pkexec",
        "bash", "sh", "dash", "fish", "zsh",
        "eval", "exec", "command", "source", ".",
        "env", "xargs", "nohup", "nice", "time", "timeout", "watch", "script", "screen", "tmux",
        "ssh", "docker", "podman", "chroot", "systemd-run",
    )

    private val NOT_REPRESENTABLE = listOf(
        "bypasspermissions", "--permission-mode", "dangerously-skip", "--allowedtools",
    )
}
