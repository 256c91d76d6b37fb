/*
 * Colours code in a Markwon-rendered markdown preview. configureSpansFactory tags each fenced or
 * indented code block with a monospace TypefaceSpan. afterSetText then copies the finished text
 * and visits every TypefaceSpan in it, not only the ones set here. Each span's range goes to
 * highlight, which tokenises that substring and lays colour and bold spans over it. tokens depends
 * only on its input string and marks each character as claimed, so earlier passes win over later
 * ones.
 */
package pro.zalvidor.claudectl.files

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.widget.TextView
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.MarkwonSpansFactory
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.IndentedCodeBlock

// Syntax highlighting for fenced and indented code blocks in the markdown preview.
// Regex-based heuristics rather than a real grammar.
class CodeHighlightPlugin(private val colors: Colors) : AbstractMarkwonPlugin() {

    /**
     * One colour int per token kind, passed to ForegroundColorSpan as is.
     */
    data class Colors(
        val keyword: Int,
        val string: Int,
        val number: Int,
        val comment: Int,
        val type: Int,
        val plain: Int,
    )

    override fun configureSpansFactory(builder: MarkwonSpansFactory.Builder) {
        // Mark code blocks with a typeface span (like inline code gets) so afterSetText can
        // find them in the finished Spannable and paint their contents.
        builder.setFactory(FencedCodeBlock::class.java) { _, _ -> arrayOf(TypefaceSpan("monospace")) }
        builder.setFactory(IndentedCodeBlock::class.java) { _, _ -> arrayOf(TypefaceSpan("monospace")) }
    }

    override fun afterSetText(textView: TextView) {
        // If the view's text is not a Spannable, it is left unhighlighted.
        val text = textView.text as? Spannable ?: return
        textView.text = highlightCodeSpans(text)
    }

    private fun highlightCodeSpans(text: Spannable): CharSequence {
        // All spans are added to this copy, which then replaces the view's text.
        val out = SpannableStringBuilder(text)
        // Snapshot the mono spans first so the span tree is not iterated while being mutated.
        val mono = out.getSpans(0, out.length, TypefaceSpan::class.java)
        for (span in mono) {
            val start = out.getSpanStart(span)
            val end = out.getSpanEnd(span)
            // A span no longer attached reports -1, and an empty one has nothing to colour, so
            // both are skipped.
            if (start < 0 || end <= start) continue
            highlight(out, start, end)
        }
        return out
    }

    // Colours each token of the code region; keywords are also made bold.
    private fun highlight(out: SpannableStringBuilder, start: Int, end: Int) {
        // Token offsets are relative to this substring, so each is shifted by start when the span
        // is set.
        val source = out.subSequence(start, end).toString()
        for (token in tokens(source)) {
            val color = when (token.kind) {
                Kind.KEYWORD -> colors.keyword
                Kind.STRING -> colors.string
                Kind.NUMBER -> colors.number
                Kind.COMMENT -> colors.comment
                Kind.TYPE -> colors.type
            }
            out.setSpan(
                ForegroundColorSpan(color),
                start + token.start, start + token.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            if (token.kind == Kind.KEYWORD) {
                out.setSpan(
                    StyleSpan(Typeface.BOLD),
                    start + token.start, start + token.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        }
    }

    data class Token(val start: Int, val end: Int, val kind: Kind)
    enum class Kind { KEYWORD, STRING, NUMBER, COMMENT, TYPE }

    companion object {
        // A union of keywords across several languages; cross-language false positives
        // only affect colour.
        private val KEYWORDS = setOf(
            "fun", "val", "var", "class", "object", "interface", "return", "if", "else", "when",
            "for", "while", "do", "try", "catch", "finally", "throw", "import", "package",
            "private", "public", "protected", "internal", "override", "suspend", "data", "sealed",
            "enum", "companion", "init", "this", "super", "null", "true", "false", "in", "is",
            "as", "typealias", "const", "lateinit", "by", "where", "out", "vararg",
            "static", "void", "new", "extends", "implements", "final", "abstract",
            "echo", "export", "source", "function", "local", "then", "fi", "esac", "case", "elif",
            "def", "lambda", "yield", "async", "await", "from", "with", "pass", "raise", "not",
            "and", "or", "let", "const", "function", "typeof", "instanceof",
        )

        private val TYPE_PATTERN = Regex("\\b[A-Z][A-Za-z0-9_]*\\b")
        private val NUMBER_PATTERN = Regex("\\b\\d+(\\.\\d+)?([eE][+-]?\\d+)?\\b")
        private val WORD_PATTERN = Regex("\\b[A-Za-z_][A-Za-z0-9_]*\\b")

        // Splits source into non-overlapping tokens: strings and comments first (their
        // contents must not be highlighted as keywords), then numbers, keywords and types.
        fun tokens(source: String): List<Token> {
            val tokens = mutableListOf<Token>()
            // claimed[i] becomes true once any token covers index i; later tokens touching it are
            // dropped.
            val claimed = BooleanArray(source.length)

            // A token is added only if it lies inside the source and overlaps nothing claimed;
            // otherwise it is silently dropped.
            fun claim(start: Int, end: Int, kind: Kind) {
                if (start >= end || start < 0 || end > source.length) return
                // Refuse overlaps: earlier claims win over whatever patterns run later.
                for (i in start until end) if (claimed[i]) return
                for (i in start until end) claimed[i] = true
                tokens.add(Token(start, end, kind))
            }

            var i = 0
            while (i < source.length) {
                val c = source[i]
                when {
                    // A backslash skips the next character, so escaped quotes stay inside the
                    // string: for "a\"b" the scan reaches j=5 and claims 0 until 6. An unclosed
                    // quote runs to the end of the source.
                    c == '"' || c == '\'' || c == '`' -> {
                        val quote = c
                        var j = i + 1
                        while (j < source.length && source[j] != quote) {
                            if (source[j] == '\\') j++
                            j++
                        }
                        // j can reach the source length, or one past it after a trailing
                        // backslash, so the end is capped at the length.
                        claim(i, (j + 1).coerceAtMost(source.length), Kind.STRING)
                        i = j + 1
                    }
                    c == '/' && i + 1 < source.length && source[i + 1] == '/' -> {
                        // The comment stops before the newline, and scanning resumes there.
                        val j = source.indexOf('\n', i).let { if (it < 0) source.length else it }
                        claim(i, j, Kind.COMMENT)
                        i = j
                    }
                    // A hash starts a comment wherever it appears, not only at the start of a
                    // line.
                    c == '#' -> {
                        val j = source.indexOf('\n', i).let { if (it < 0) source.length else it }
                        claim(i, j, Kind.COMMENT)
                        i = j
                    }
                    c == '/' && i + 1 < source.length && source[i + 1] == '*' -> {
                        val close = source.indexOf("*/", i + 2)
                        // An unclosed block comment covers the rest of the source.
                        val j = if (close < 0) source.length else close + 2
                        claim(i, j, Kind.COMMENT)
                        i = j
                    }
                    else -> i++
                }
            }

            // Word boundaries keep digits inside identifiers out: in x1 there is no boundary
            // between x and 1, so nothing is matched. Numbers are claimed before keywords and
            // types.
            NUMBER_PATTERN.findAll(source).forEach { claim(it.range.first, it.range.last + 1, Kind.NUMBER) }
            // Only whole identifier matches are looked up, so a keyword inside a longer name such
            // as value1 is not coloured.
            WORD_PATTERN.findAll(source).forEach { m ->
                if (m.value in KEYWORDS) claim(m.range.first, m.range.last + 1, Kind.KEYWORD)
            }
            // Capitalised words that were not keywords read as types.
            TYPE_PATTERN.findAll(source).forEach { claim(it.range.first, it.range.last + 1, Kind.TYPE) }

            // The passes add tokens out of order, so they are returned in text order.
            return tokens.sortedBy { it.start }
        }
    }
}
