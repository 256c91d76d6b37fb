package pro.zalvidor.claudectl.files

import android.app.Application
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.TextView
import io.noties.markwon.Markwon
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CodeHighlightPluginTest {

    @Test
    fun codeBlocksAreColouredByTokenAndProseIsLeftAlone() {
        val context = RuntimeEnvironment.getApplication()
        val colors = CodeHighlightPlugin.Colors(keyword = 1, string = 2, number = 3, comment = 4, type = 5, plain = 6)
        val view = TextView(context)
        Markwon.builder(context).usePlugin(CodeHighlightPlugin(colors)).build()
            .setMarkdown(view, "val x\n\n```\nval s = \"if\" // for\nfun f(n2: Int) = 42\n```\n")

        val text = view.text as Spanned
        val coloured = text.getSpans(0, text.length, ForegroundColorSpan::class.java)
            .sortedBy(text::getSpanStart)
            .map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() to it.foregroundColor }
        assertEquals(
            listOf("val" to 1, "\"if\"" to 2, "// for" to 4, "fun" to 1, "Int" to 5, "42" to 3),
            coloured,
        )
        val bold = text.getSpans(0, text.length, StyleSpan::class.java).filter { it.style == Typeface.BOLD }
        assertEquals(2, bold.size)
    }
}
