package pro.zalvidor.claudectl.files

/** What the app can open a remote file as, told by its name's extension. */
enum class FileKind {
    MARKDOWN,
    HTML,
    OTHER;

    companion object {
        fun of(name: String): FileKind = when (name.substringAfterLast('.', "").lowercase()) {
            "md", "markdown" -> MARKDOWN
            "html", "htm" -> HTML
            else -> OTHER
        }
    }
}
