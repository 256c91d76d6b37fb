package pro.zalvidor.claudectl.data.repo

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.zalvidor.claudectl.agent.BriefBudget
import pro.zalvidor.claudectl.agent.BriefPhase
import pro.zalvidor.claudectl.agent.BriefPlan
import pro.zalvidor.claudectl.agent.BriefState
import pro.zalvidor.claudectl.agent.FinalAction
import pro.zalvidor.claudectl.agent.HookEvent
import pro.zalvidor.claudectl.agent.PermissionHook
import pro.zalvidor.claudectl.agent.SessionBrief
import pro.zalvidor.claudectl.autoapprove.GrantedSet
import pro.zalvidor.claudectl.data.db.ClaudeCtlDatabase

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BriefRepositoryTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Context>(), ClaudeCtlDatabase::class.java).build()
    private val repo = BriefRepository(db.briefs())

    @After
    fun tearDown() = db.close()

    @Test
    fun briefsAndDraftsAreStoredReadBackAndDeleted() = runBlocking {
        val brief = SessionBrief(
            goal = "Fix the flaky tests",
            boundaries = listOf("no push", "only src/"),
            doneCriteria = "tests pass",
            finalAction = FinalAction.REPORT_AND_COMMIT,
            budget = BriefBudget(maxMinutes = 30, minContextRemainingPercent = null, maxLimitUsedPercent = 80),
            skipPlan = true,
        )
        val planText = "Run \"npm test\"\tthen fix C:\\tmp\n```claudectl-permissions\nBash(npm test:*)\nEdit(src/**)\n```"
        val state = BriefState(
            agentId = "a1",
            profileId = "p1",
            workspaceId = "w1",
            workspaceName = "api",
            brief = brief,
            phase = BriefPhase.RUNNING,
            granted = GrantedSet.parse("Bash(npm test:*)\nEdit(src/**)"),
            plan = BriefPlan.fromText(planText, planFilePath = "/home/me/plan.md", sessionId = "s1", writtenAt = "2026-01-01T12:00:00Z"),
            interpreter = PermissionHook.Interpreter.PYTHON,
            startedAt = 1_000,
            executionStartedAt = 2_000,
            eventsSeen = 5,
            allowed = 3,
            denied = 1,
            asked = 1,
            lastTool = HookEvent("", HookEvent.Kind.PRE, "Bash", "npm test"),
            stopMessage = "done",
            lastStopAt = "2026-01-01T13:00:00Z",
            exhaustion = BriefBudget.Exhaustion.LIMIT,
            updatedAt = 3_000,
        )
        repo.save(state)
        assertEquals(state, repo.byAgent("a1"))
        assertEquals(listOf(state), repo.observeAll().first())
        repo.delete("a1")
        assertEquals(emptyList<BriefState>(), repo.all())

        repo.saveDraft("w1", brief)
        assertEquals(brief, repo.draft("w1"))
        repo.deleteDraft("w1")
        assertNull(repo.draft("w1"))
    }
}
