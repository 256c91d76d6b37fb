package pro.zalvidor.claudectl.data.repo

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.zalvidor.claudectl.autoapprove.ApprovalDecision
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.autoapprove.JournalKind
import pro.zalvidor.claudectl.autoapprove.ToolInvocation
import pro.zalvidor.claudectl.data.db.ClaudeCtlDatabase

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JournalRepositoryTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Context>(), ClaudeCtlDatabase::class.java).build()
    private val repo = JournalRepository(db.approvalLog())

    @After
    fun tearDown() = db.close()

    @Test
    fun decisionsAreJournalledNewestFirstAndCleared() = runBlocking {
        val level = AutoApproveLevel.EDITS
        suspend fun record(decision: ApprovalDecision, tool: String, argument: String) {
            repo.recordDecision("p1", "a1", "api", level, ToolInvocation(tool, argument), decision)
            Thread.sleep(2)
        }
        record(ApprovalDecision.AutoApproved(level, "Edit"), "Edit", "src/a.kt")
        record(ApprovalDecision.Blocked("rm -rf"), "Bash", "rm -rf /")
        record(ApprovalDecision.AskUser, "Bash", "make")
        // Nothing was decided, so nothing is journalled.
        record(ApprovalDecision.NotApplicable, "Bash", "ls")

        val entries = repo.observeRecent().first()
        assertEquals(
            listOf(
                Triple(JournalKind.ASKED_USER, "Bash make", null),
                Triple(JournalKind.BLOCKED_BY_STOPLIST, "Bash rm -rf /", "rm -rf"),
                Triple(JournalKind.AUTO_APPROVED, "Edit src/a.kt", "Edit"),
            ),
            entries.map { Triple(it.kind, it.command, it.ruleText) },
        )
        assertTrue(entries.all { it.profileId == "p1" && it.workspaceName == "api" && it.level == level })

        repo.clear()
        assertTrue(repo.observeRecent().first().isEmpty())
    }
}
