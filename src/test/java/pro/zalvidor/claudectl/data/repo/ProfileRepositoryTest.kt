package pro.zalvidor.claudectl.data.repo

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.data.db.ClaudeCtlDatabase
import pro.zalvidor.claudectl.data.security.AndroidKeystoreKeyProvider
import pro.zalvidor.claudectl.data.security.SecretVault
import pro.zalvidor.claudectl.domain.AuthMethod
import pro.zalvidor.claudectl.domain.Profile
import pro.zalvidor.claudectl.stubs.keystore.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProfileRepositoryTest {
    private lateinit var db: ClaudeCtlDatabase
    private lateinit var repo: ProfileRepository
    private val profile = Profile(id = "p1", name = "box", host = "box.lan", username = "me", authMethod = AuthMethod.PASSWORD)

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
        db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Context>(), ClaudeCtlDatabase::class.java).build()
        repo = ProfileRepository(db.profiles(), db.workspaces(), SecretVault(AndroidKeystoreKeyProvider()))
    }

    @After
    fun tearDown() = db.close()

    @Test
    fun credentialsAreSealedAndOpenedBackAndSurviveAProfileEdit() = runBlocking {
        repo.save(profile)
        repo.saveCredentials("p1", "hunter2".toCharArray(), null, null, null, null, authBound = false)
        val pem = "-----BEGIN OPENSSH PRIVATE KEY-----\nAAAA\n-----END OPENSSH PRIVATE KEY-----\n"
        repo.saveCredentials("p1", null, pem.toCharArray(), "ed25519", 256, "me@box", authBound = true)
        // Saving the profile's plain fields again keeps the stored envelopes.
        repo.save(profile.copy(name = "renamed"))

        val stored = repo.profile("p1")!!
        assertTrue(stored.hasSecret && stored.hasKey)
        assertEquals("renamed" to "ed25519", stored.name to stored.keyType)
        assertEquals("hunter2", String(repo.open(repo.secretEnvelope("p1")!!).asCharArray()))

        // The key was sealed for a profile that needs biometrics: it opens only with the cipher
        // a prompt authorised.
        val keyEnvelope = repo.keyEnvelope("p1")!!
        assertTrue(keyEnvelope.authBound)
        assertThrows(IllegalArgumentException::class.java) { repo.open(keyEnvelope) }
        val authorised = ProfileRepository.CredentialCiphers(null, repo.decryptCipher(keyEnvelope))
        assertEquals(pem, String(repo.open(keyEnvelope, authorised.keyCipher).asCharArray()))
    }

    @Test
    fun workspacesAreAddedEditedInPlaceAndDeleted() = runBlocking {
        repo.save(profile)
        val first = repo.addWorkspace("p1", " ~/src//My App/ ", AutoApproveLevel.OFF, "sonnet")!!
        assertEquals("~/src/My App" to "my-app", first.path to first.name)
        // The same directory spelled differently is refused.
        assertNull(repo.addWorkspace("p1", "~/src/My App", AutoApproveLevel.OFF, "sonnet"))
        Thread.sleep(5)
        val second = repo.addWorkspace("p1", "/srv/api", AutoApproveLevel.OFF, "sonnet")!!

        Thread.sleep(5)
        val edited = first.copy(model = "opus", autoApproveLevel = AutoApproveLevel.EDITS)
        repo.updateWorkspace(edited)
        // The edited workspace keeps its place at the top.
        assertEquals(listOf(edited, second), repo.workspaces("p1"))

        repo.deleteWorkspace(second.id)
        assertEquals(listOf(first.id), repo.workspaces("p1").map { it.id })
        // Deleting the profile takes its workspaces with it.
        repo.delete("p1")
        assertTrue(repo.workspaces("p1").isEmpty() && repo.isEmpty())
    }
}
