package pro.zalvidor.claudectl.autoapprove

/**
 * `Edit(...)`, `Write(...)`, `Read(...)` and the other path-scoped rules.
 *
 * A pattern is cwd-prefixed when relative. Patterns match lexically.
 */
internal object PathGlob {

    /**
     * Tools whose argument is a path. For these a rule is a glob.
     */
    val PATH_TOOLS: Set<String> = setOf("Edit", "Write", "MultiEdit", "NotebookEdit", "Update", "Read", "Glob", "Grep", "LS")

    /**
     * Whether [pattern] covers [path]. [cwd] and [home] are given, never guessed from
     * the environment.
     */
    fun matches(pattern: String, path: String, cwd: String, home: String): Boolean =
        toRegex(absolute(pattern, cwd, home)).matches(absoluteTarget(path, cwd))

    // The path made absolute against cwd, with its segments normalised.
    fun absoluteTarget(path: String, cwd: String): String {
        val joined = if (path.trim().startsWith("/")) path.trim() else "${cwd.trimEnd('/')}/${path.trim()}"
        // Drop empty and `.` segments; `..` removes the previous segment, if any.
        val out = ArrayList<String>()
        for (seg in joined.split('/')) when (seg) {
            "", "."  -> Unit
            ".." -> if (out.isNotEmpty()) out.removeAt(out.size - 1)
            else -> out.add(seg)
        }
        return "/" + out.joinToString("/")
    }

    /**
     * [value] in the form it matches:
     *  - `//x` → `/x`
     *  - `~`, `~/x` → home
     *  - leading `/`           prefixed with cwd.
     *  - anything else         relative to cwd.
     */
    fun absolute(value: String, cwd: String, home: String): String {
        val v = value.trim()
        val base = cwd.trimEnd('/')
        return when {
            v.startsWith("//") -> v.substring(1)
            v == "~"           -> home.trimEnd('/')
            v.startsWith("~/") -> home.trimEnd('/') + v.substring(1)
            v.startsWith("/")  -> if (base.isEmpty()) v else base + v
            else               -> if (base.isEmpty()) "/$v" else "$base/$v"
        }
    }

    /**
     * `*` and `?` stay within one path segment; `**` spans segments.
     * A `**` followed by `/` also spans zero directories.
     */
    fun toRegex(glob: String): Regex {
        val sb = StringBuilder("^")
        var i = 0
        while (i < glob.length) {
            val c = glob[i]
            when {
                c == '*' && i + 1 < glob.length && glob[i + 1] == '*' -> {
                    if (i + 2 < glob.length && glob[i + 2] == '/') {
                        sb.append("(?:.*/)?")
                        i += 3
                    } else {
                        sb.append(".*")
                        i += 2
                    }
                }
                c == '*'  -> { sb.append("[^/]*");  i += 1 }
                c == '?'  -> { sb.append("[^/]");   i += 1 }
                else      -> { sb.append(Regex.escape(c.toString())); i += 1 }
            }
        }
        sb.append('$')
        return Regex(sb.toString())
    }
}
