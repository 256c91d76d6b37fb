/*
 * Feeds screen text shaped like the CLI's prompts to the prompt readers. PermissionPromptPatterns
 * spots a permission prompt and pulls out its tool and target. OptionListParser reads the numbered
 * options and turns an allow or deny answer into key presses. AgentQuestion tells whether the
 * screen asks the user anything. keys renders each key press as ASCII and joins them with |, so a
 * sequence compares as one string.
 */
package pro.zalvidor.claudectl.agent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The prompt readers on the screens the CLI draws. */
class PermissionPromptTest {

    private val bashPrompt = """
         Bash command

           npm test
           Run the test suite

         Do you want to proceed?
         ❯ 1. Yes
           2. Yes, and don't ask again for npm test commands in /home/u/proj
           3. No, and tell Claude what to do differently (esc)
    """.trimIndent()

    private val editPrompt = """
        ● Update(src/app.py)
         Edit file
         src/app.py
         Do you want to make this edit to app.py?
         ❯ 1. Yes
           2. Yes, allow all edits during this session (shift+tab)
           3. No, and tell Claude what to do differently (esc)
    """.trimIndent()

    private fun keys(list: List<ByteArray>) = list.joinToString("|") { String(it, Charsets.US_ASCII) }

    @Test
    fun bashPromptIsReadAndAnswered() {
        assertTrue(PermissionPromptPatterns.looksLikePrompt(bashPrompt))
        assertEquals("Bash" to "npm test", PermissionPromptPatterns.extractInvocation(bashPrompt))
        assertEquals(listOf(1, 2, 3), OptionListParser.parse(bashPrompt).map { it.number })
        // Allowing on the highlighted plain Yes is a single Enter.
        assertEquals("\r", keys(OptionListParser.answerKeys(bashPrompt, allow = true)))
        // Denying walks down to "No" from the highlighted "Yes"; a bare Enter would approve.
        assertEquals("\u001b[B|\u001b[B|\r", keys(OptionListParser.answerKeys(bashPrompt, allow = false)))
        assertTrue(AgentQuestion.isAsking(bashPrompt))
    }

    @Test
    fun approvalSkipsWideningOptions() {
        assertEquals("Edit" to "src/app.py", PermissionPromptPatterns.extractInvocation(editPrompt))
        // The first "Yes" that grants more than this one call is passed over.
        val widestFirst = "Do you want to proceed?\n❯ 1. Yes, allow all edits during this session\n  2. Yes\n  3. No"
        // The plain Yes sits one below the highlight: one down arrow, then Enter.
        assertEquals("\u001b[B|\r", keys(OptionListParser.answerKeys(widestFirst, allow = true)))
        // With nothing highlighted the option's digit is typed.
        assertEquals("3", keys(OptionListParser.answerKeys(editPrompt.replace("❯", " "), allow = false)))
    }

    @Test
    fun unreadableSelectorFallsBackWithoutApprovingADenial() {
        val noOptions = "Do you want to proceed?"
        // With no options, allow types 1 and deny sends a lone Escape, not a key that could select
        // Yes.
        assertEquals("1", keys(OptionListParser.answerKeys(noOptions, allow = true)))
        assertEquals("\u001b", keys(OptionListParser.answerKeys(noOptions, allow = false)))
    }

    @Test
    fun questionsAndStatementsAreToldApart() {
        // The folder-trust screen has options but no tool call, so it is not a permission prompt,
        // yet it still counts as asking.
        val trust = "Do you trust the files in this folder?\n❯ 1. Yes, proceed\n  2. No, exit"
        assertFalse(PermissionPromptPatterns.looksLikePrompt(trust))
        assertTrue(AgentQuestion.isAsking(trust))
        // A free-text question above the empty input box counts as asking; a plain report above
        // the same box does not.
        val question = "● Which one should I update, config.yaml or config.local.yaml?\n\n╭────╮\n│ >  │\n╰────╯"
        assertFalse(PermissionPromptPatterns.looksLikePrompt(question))
        assertTrue(AgentQuestion.isAsking(question))
        assertFalse(AgentQuestion.isAsking("● Done. All 12 tests pass.\n\n╭────╮\n│ >  │\n╰────╯"))
    }
}
