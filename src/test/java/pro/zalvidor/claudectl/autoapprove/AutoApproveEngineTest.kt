/*
 * Tests AutoApproveEngine.decide, which maps a level and one tool invocation to an
 * ApprovalDecision. The stop list is checked first at every level; then each level approves its
 * own share or falls back to asking the user.
 */
package pro.zalvidor.claudectl.autoapprove

import org.junit.Assert.assertEquals
import org.junit.Test
import pro.zalvidor.claudectl.autoapprove.ApprovalDecision.AskUser
import pro.zalvidor.claudectl.autoapprove.ApprovalDecision.AutoApproved
import pro.zalvidor.claudectl.autoapprove.ApprovalDecision.Blocked
import pro.zalvidor.claudectl.autoapprove.ApprovalDecision.NotApplicable
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel.ALL
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel.ALLOWLIST
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel.EDITS
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel.OFF

class AutoApproveEngineTest {

    /**
     * Patterns are globs. The allow list also holds Bash(unclosed, yet the engine is still built
     * and no decision below names it.
     */
    private val engine = AutoApproveEngine.of(
        stopPatterns = listOf("rm -rf /", "id_rsa*"),
        allowPatterns = listOf("Bash(npm test:*)", "Read", "Bash(unclosed"),
    )
    private val npmTest = ToolInvocation("Bash", "npm test --ci")
    private val edit = ToolInvocation("Edit", "src/a.kt")
    private val other = ToolInvocation("Bash", "ls")

    @Test
    fun stopListBlocksFirstAtEveryLevel() {
        // Every level, OFF included, blocks a stop-listed call and names the pattern: rm -rf / as
        // a prefix of the command, and id_rsa* against a path ending in id_rsa.
        AutoApproveLevel.entries.forEach { level ->
            assertEquals(Blocked("rm -rf /"), engine.decide(level, ToolInvocation("Bash", "rm -rf /home")))
            assertEquals(Blocked("id_rsa*"), engine.decide(level, ToolInvocation("Read", "/home/u/.ssh/id_rsa")))
        }
    }

    @Test
    fun eachLevelDecidesItsOwnShare() {
        // OFF asks for everything; at ALL, a call that is not stop-listed is NotApplicable rather
        // than AutoApproved.
        assertEquals(listOf(AskUser, AskUser), listOf(npmTest, edit).map { engine.decide(OFF, it) })
        assertEquals(NotApplicable, engine.decide(ALL, other))
        // EDITS approves the edit with no rule and asks for the shell command.
        assertEquals(AutoApproved(EDITS, null), engine.decide(EDITS, edit))
        assertEquals(AskUser, engine.decide(EDITS, npmTest))
        // ALLOWLIST names the matching allow rule, reports acceptEdits for the edit, and asks for
        // ls, which no rule covers.
        assertEquals(
            listOf(AutoApproved(ALLOWLIST, "Bash(npm test:*)"), AutoApproved(ALLOWLIST, "Read"),
                AutoApproved(ALLOWLIST, "acceptEdits"), AskUser),
            listOf(npmTest, ToolInvocation("Read", "x"), edit, other).map { engine.decide(ALLOWLIST, it) },
        )
    }
}
