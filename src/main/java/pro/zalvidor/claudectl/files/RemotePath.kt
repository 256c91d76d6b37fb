/*
 * Normalises slash-separated remote paths as plain strings, never touching a filesystem, and
 * builds parent, child, name, root and containment checks on that normalised text, so two
 * spellings of one path compare equal. Three forms are kept apart: absolute ("/..."),
 * home-relative ("~" or "~/...") and relative. Only relative paths keep leading "..", since the
 * other two clamp at their root.
 */
package pro.zalvidor.claudectl.files

object RemotePath {

    /**
     * Collapses duplicate separators and resolves `.` / `..` without touching the
     * filesystem. A leading `~` is preserved since it is not a path segment we
     * can resolve locally.
     */
    fun normalise(path: String): String {
        val collapsed = path.trim().replace(Regex("/{2,}"), "/")
        // Blank or whitespace-only input maps to home, not to "." or "/".
        if (collapsed.isEmpty()) return "~"

        val absolute = collapsed.startsWith("/")
        val home = collapsed == "~" || collapsed.startsWith("~/")

        val segments = ArrayDeque<String>()
        // Only "~" is stripped for home paths, so "~foo" stays an ordinary segment; an absolute
        // path's leading slash just yields an empty token, which the filter drops.
        val tokens = collapsed
            .removePrefix(if (home) "~" else "").split('/')
            .filter { it.isNotEmpty() }
        for (token in tokens) {
            when (token) {
                "." -> Unit
                ".." -> {
                    // "a/../../b" gives "../b", but "/../b" gives "/b" and "~/../b" gives "~/b",
                    // because roots clamp.
                    if (segments.isNotEmpty() && segments.last() != "..") segments.removeLast()
                    else if (!absolute && !home) segments.addLast("..")
                }
                else -> segments.addLast(token)
            }
        }
        val body = segments.joinToString("/")
        // An empty body becomes "~", "/" or "." depending on the form.
        return when {
            home -> if (body.isEmpty()) "~" else "~/$body"
            absolute -> "/$body"
            else -> body.ifEmpty { "." }
        }
    }

    fun child(parent: String, name: String): String {
        // normalise then removes any doubled slash and resolves dots in name, so child("/a/b",
        // "../c") gives "/a/c".
        val base = if (parent.endsWith("/")) parent else "$parent/"
        return normalise("$base$name")
    }

    fun parent(path: String): String {
        val clean = normalise(path)
        if (clean == "/" || clean == "~") return clean
        val cut = clean.lastIndexOf('/')
        return when {
            // A cut of 0 covers "/x" and gives "/". A cut of -1 covers a single relative name such
            // as "foo", which gives "~", not ".".
            cut <= 0 -> if (clean.startsWith("/")) "/" else "~"
            else -> clean.substring(0, cut).ifEmpty { "/" }
        }
    }

    /**
     * Root "/" yields an empty string, while "~" and single relative names come back whole.
     */
    fun name(path: String): String = normalise(path).substringAfterLast('/')

    fun isAtRoot(path: String): Boolean {
        val clean = normalise(path)
        return clean == "/" || clean == "~"
    }

    fun isSame(one: String, other: String): Boolean = normalise(one) == normalise(other)

    /** True when [path] is [root] itself or anywhere beneath it. */
    fun isInside(root: String, path: String): Boolean {
        val base = normalise(root)
        val candidate = normalise(path)
        if (base == candidate) return true
        // The trailing slash stops "/ab" from counting as inside "/a". A base of "/" already ends
        // in one and so contains every absolute path.
        val prefix = if (base.endsWith("/")) base else "$base/"
        return candidate.startsWith(prefix)
    }
}
