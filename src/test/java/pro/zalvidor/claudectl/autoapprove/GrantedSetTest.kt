package pro.zalvidor.claudectl.autoapprove

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class GrantedSetTest {

    private fun rule(text: String) = ToolRule.parse(text)!!

    @Test
    fun fileTextParsesBackToTheSameSet() {
        val set = GrantedSet().grant(rule("Bash(npm test:*)")).grant(rule("Edit(src/**)")).grant(rule("Bash(npm test:*)"))
        val text = set.fileText()
        assertEquals("Bash(npm test:*)\nEdit(src/**)\nRead\nGrep\nGlob\nToolSearch", text)
        assertEquals(set, GrantedSet.parse("$text\n\n  Bash(npm test:*) \nBash(\n"))
        assertFalse(set.revoke("Edit(src/**)").contains("Edit(src/**)"))
        assertEquals(rule("Grep"), set.covering(ToolInvocation("Grep", "TODO")))
    }

    @Test
    fun fromVerdictsKeepsGrantedAndWideRulesAndDropsRejected() {
        val verdicts = RuleNarrowing.review(listOf("Bash(make)", "Bash(sudo make)", "Bash("), StopList(emptyList()))
        assertEquals(listOf(rule("Bash(make)"), rule("Bash(sudo make)")), GrantedSet.fromVerdicts(verdicts).rules)
    }
}
