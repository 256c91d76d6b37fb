/*
 * Checks tool invocations or raw text against danger patterns and returns the first pattern that
 * hits. Both sides pass through normalise, so letter case, Unicode composition and runs of
 * whitespace don't matter. Patterns with "*" or "?" become anchored globs, tried on the whole text
 * and on each token and path segment; the rest match as plain substrings. Empty text matches
 * nothing.
 */
package pro.zalvidor.claudectl.autoapprove

import java.text.Normalizer

class StopList(patterns: List<String>) {

    /**
     * Blank patterns are dropped, and raw keeps the trimmed text that is returned on a hit.
     */
    private val compiled: List<CompiledPattern> = patterns
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .map(::CompiledPattern)

    val size: Int get() = compiled.size

    fun match(invocation: ToolInvocation): String? = match(invocation.matchText)

    fun match(text: String): String? {
        val haystack = normalise(text)
        if (haystack.isEmpty()) return null
        val candidates = candidatesOf(haystack)
        // Patterns are tried in list order, so the earliest match is the one reported.
        return compiled.firstOrNull { it.matches(haystack, candidates) }?.raw
    }

    /** Every non-empty token is a candidate; tokens containing a slash also add
     *  each non-empty path segment, so a glob like "rm*" still matches /usr/bin/rm. */
    private fun candidatesOf(haystack: String): List<String> = buildList {
        for (token in haystack.split(' ').filter { it.isNotEmpty() }) {
            add(token)
            if ('/' in token) addAll(token.split('/').filter { it.isNotEmpty() })
        }
    }

    private class CompiledPattern(val raw: String) {
        private val normalised = normalise(raw)
        private val glob: Regex? =
            if ('*' in normalised || '?' in normalised) globToRegex(normalised) else null

        fun matches(haystack: String, candidates: List<String>): Boolean {
            val g = glob
            // "id_rsa*" misses "cat ~/.ssh/id_rsa.pub" as a whole and as a token, but hits its
            // segment "id_rsa.pub".
            if (g != null) return g.matches(haystack) || candidates.any(g::matches)
            // Substring matching also fires inside longer words, so ".env" hits ".envrc".
            return haystack.contains(normalised)
        }

        private fun globToRegex(pattern: String): Regex {
            val sb = StringBuilder("^")
            for (c in pattern) when (c) {
                '*' -> sb.append(".*")
                '?' -> sb.append('.')
                else -> sb.append(Regex.escape(c.toString()))
            }
            sb.append('$')
            return Regex(sb.toString())
        }
    }

    companion object {
        val DEFAULT_PATTERNS: List<String> = listOf(
            "rm -rf /", "git push --force",
            "rm -rf ~", "git reset --hard", "mkfs", "chmod 777",
            "dd if=", "shred", "> /dev/sd",
            ".env", "*_key", "id_rsa*", "*.pem",
        )

        /**
         * "Rm   -RF /" becomes "rm -rf /".
         */
        fun normalise(text: String): String =
            Normalizer.normalize(text, Normalizer.Form.NFC)
                .replace(Regex("\\s+"), " ")
                .trim()
                .lowercase()
    }
}
