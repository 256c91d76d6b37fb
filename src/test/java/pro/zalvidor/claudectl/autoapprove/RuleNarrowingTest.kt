package pro.zalvidor.claudectl.autoapprove

import org.junit.Assert.assertEquals
import org.junit.Test
import pro.zalvidor.claudectl.autoapprove.Verdict.Granted
import pro.zalvidor.claudectl.autoapprove.Verdict.Rejected
import pro.zalvidor.claudectl.autoapprove.Verdict.Why
import pro.zalvidor.claudectl.autoapprove.Verdict.Wide

class RuleNarrowingTest {

    private fun rule(text: String) = ToolRule.parse(text)!!
    private val stop = StopList(StopList.DEFAULT_PATTERNS)

    @Test
    fun reviewGrantsNarrowRulesAndNamesWideOnesWithTheArmThatFits() {
        val verdicts = RuleNarrowing.review(
            listOf(
                "Bash(npm test:*)", "Bash", "Bash(sudo npm install:*)", "Bash(/bin/sh -c make)", "Bash(nohup ./serve)",
                "Edit", "Edit(src/**)", "Edit(/src/**)", "Edit(//home/u/proj/a.kt)", "Write(//etc/hosts)", "Edit(../x)",
                "Bash(rm -rf /tmp/x)", "Bash(echo) --permission-mode", "Bash(oops",
            ),
            stop,
            workspacePath = "/home/u/proj/",
        )
        assertEquals(
            listOf(
                Granted(rule("Bash(npm test:*)")),
                Wide(rule("Bash"), null, Why.ANY_COMMAND),
                Wide(rule("Bash(sudo npm install:*)"), rule("Bash(npm install:*)"), Why.WRAPPER),
                Wide(rule("Bash(/bin/sh -c make)"), null, Why.WRAPPER),
                Wide(rule("Bash(nohup ./serve)"), rule("Bash(./serve)"), Why.WRAPPER),
                Wide(rule("Edit"), rule("Edit(//home/u/proj/**)"), Why.ANY_FILE),
                Granted(rule("Edit(src/**)")),
                Granted(rule("Edit(/src/**)")),
                Granted(rule("Edit(//home/u/proj/a.kt)")),
                Wide(rule("Write(//etc/hosts)"), null, Why.OUTSIDE_WORKSPACE),
                Wide(rule("Edit(../x)"), null, Why.OUTSIDE_WORKSPACE),
                Rejected("Bash(rm -rf /tmp/x)", Why.STOP_LIST, "rm -rf /"),
                Rejected("Bash(echo) --permission-mode", Why.NOT_REPRESENTABLE),
                Rejected("Bash(oops", Why.UNPARSABLE),
            ),
            verdicts,
        )
    }

    @Test
    fun rulesNamingABoundaryAreWideUnlessReadOnly() {
        val boundaries = listOf("Не трогай ветку main", "don't touch `db`, \"ci\" or 'qa'")
        val requested = listOf(
            "Bash(git push origin main)", "Bash(dropdb db)", "Bash(gh run ci)", "Bash(deploy qa:*)",
            "Bash(make domain)", "LS(main)",
        )
        val verdicts = RuleNarrowing.review(requested, stop, boundaries)
        assertEquals(
            requested.take(4).map { Wide(rule(it), null, Why.BOUNDARY) } + requested.drop(4).map { Granted(rule(it)) },
            verdicts,
        )
    }
}
