package pro.zalvidor.claudectl.data.repo

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.zalvidor.claudectl.autoapprove.StopList
import pro.zalvidor.claudectl.data.db.ClaudeCtlDatabase
import pro.zalvidor.claudectl.data.security.AndroidKeystoreKeyProvider
import pro.zalvidor.claudectl.data.security.SecretVault
import pro.zalvidor.claudectl.domain.Profile
import pro.zalvidor.claudectl.domain.RuleKind

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RuleRepositoryTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Context>(), ClaudeCtlDatabase::class.java).build()
    private val repo = RuleRepository(db.rules())

    @After
    fun tearDown() = db.close()

    @Test
    fun defaultsAreSeededOnceAndRulesAreAddedAndRemoved() = runBlocking {
        // Rules belong to a stored profile.
        ProfileRepository(db.profiles(), db.workspaces(), SecretVault(AndroidKeystoreKeyProvider()))
            .save(Profile(id = "p1", name = "box", host = "box.lan", username = "me"))

        repo.seedDefaults("p1")
        repo.seedDefaults("p1")
        assertEquals(RuleRepository.DEFAULT_ALLOW.sorted(), repo.patterns("p1", RuleKind.ALLOW))
        assertEquals(StopList.DEFAULT_PATTERNS.sorted(), repo.patterns("p1", RuleKind.DENY).sorted())
        assertTrue(repo.observe("p1").first().all { it.builtIn })

        assertTrue(repo.add("p1", RuleKind.ALLOW, "  Bash(npm test:*) "))
        assertFalse(repo.add("p1", RuleKind.ALLOW, "Bash(npm test:*)"))
        assertFalse(repo.add("p1", RuleKind.ALLOW, "   "))
        // The same pattern may stand as a deny rule too.
        assertTrue(repo.add("p1", RuleKind.DENY, "Bash(npm test:*)"))

        val added = repo.observe("p1", RuleKind.ALLOW).first().single { it.pattern == "Bash(npm test:*)" }
        assertFalse(added.builtIn)
        repo.remove(added.id)
        assertEquals(RuleRepository.DEFAULT_ALLOW.sorted(), repo.patterns("p1", RuleKind.ALLOW))
    }
}
