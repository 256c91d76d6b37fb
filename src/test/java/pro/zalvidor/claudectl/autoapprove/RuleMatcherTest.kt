package pro.zalvidor.claudectl.autoapprove

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RuleMatcherTest {

    private fun rule(text: String) = ToolRule.parse(text)!!

    @Test
    fun parseSplitsEntriesIntoBarePrefixAndExactArms() {
        assertEquals(ToolRule("Read", raw = "Read"), ToolRule.parse(" Read "))
        assertEquals(ToolRule("Bash", prefix = "npm test", raw = "Bash(npm test:*)"), ToolRule.parse("Bash(npm test:*)"))
        assertEquals(ToolRule("Bash", exact = "git status", raw = "Bash(git   status)"), ToolRule.parse("Bash(git   status)"))
        assertEquals(ToolRule("Bash", prefix = "", raw = "Bash(*)"), ToolRule.parse("Bash(*)"))
        listOf("", "Bash()", "Bash(x) y", "1Bash", "Bash(a\nb)").forEach { assertNull(it, ToolRule.parse(it)) }
    }

    @Test
    fun matchesPrefixOnWordBoundaryExactWholeAndBareAnything() {
        val prefix = rule("Bash(npm test:*)")
        assertTrue(RuleMatcher.matches(prefix, ToolInvocation("Bash", "npm test")))
        assertTrue(RuleMatcher.matches(prefix, ToolInvocation("Bash", " npm  test --watch")))
        assertFalse(RuleMatcher.matches(prefix, ToolInvocation("Bash", "npm testing")))
        assertFalse(RuleMatcher.matches(prefix, ToolInvocation("bash", "npm test")))

        val exact = rule("Bash(git status)")
        assertTrue(RuleMatcher.matches(exact, ToolInvocation("Bash", "git\tstatus")))
        assertFalse(RuleMatcher.matches(exact, ToolInvocation("Bash", "git status -s")))

        assertTrue(RuleMatcher.matches(rule("WebFetch"), ToolInvocation("WebFetch", "https://example.org")))
        assertTrue(RuleMatcher.matches(rule("Bash(*)"), ToolInvocation("Bash")))

        val rules = listOf(exact, prefix, rule("Bash"))
        assertEquals(prefix, RuleMatcher.firstMatch(rules, ToolInvocation("Bash", "npm test")))
        assertNull(RuleMatcher.firstMatch(rules.take(2), ToolInvocation("Bash", "ls")))
    }
}
