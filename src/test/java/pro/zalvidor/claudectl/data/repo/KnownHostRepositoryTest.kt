package pro.zalvidor.claudectl.data.repo

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.zalvidor.claudectl.data.db.ClaudeCtlDatabase
import pro.zalvidor.claudectl.ssh.HostKeyDecision

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KnownHostRepositoryTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Context>(), ClaudeCtlDatabase::class.java).build()
    private val repo = KnownHostRepository(db.knownHosts())

    @After
    fun tearDown() = db.close()

    @Test
    fun hostKeysAreTrustedListedForgottenAndAChangedKeyIsSeen() = runBlocking {
        val blob = ByteArray(51) { it.toByte() }
        val key = Base64.getEncoder().encodeToString(blob)
        val other = Base64.getEncoder().encodeToString(ByteArray(51) { (it + 1).toByte() })
        val fingerprint = KnownHostRepository.fingerprint(key)
        val digest = MessageDigest.getInstance("SHA-256").digest(blob)
        assertEquals("SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(digest), fingerprint)

        assertEquals(HostKeyDecision.Unknown(fingerprint), repo.verify("box.lan:22", "ssh-ed25519", key))
        repo.accept(" Box.LAN:22 ", "ssh-ed25519", key)
        assertEquals(HostKeyDecision.Trusted, repo.verify("box.lan:22", "ssh-ed25519", key))
        assertEquals(
            HostKeyDecision.Changed(fingerprint, KnownHostRepository.fingerprint(other)),
            repo.verify("box.lan:22", "ssh-ed25519", other),
        )
        // A key of another type for a known host is new, not changed.
        assertEquals(HostKeyDecision.Unknown(KnownHostRepository.fingerprint(other)), repo.verify("box.lan:22", "ssh-rsa", other))

        val listed = repo.observeAll().first().single()
        assertEquals("box.lan:22" to fingerprint, listed.hostPort to listed.fingerprintSha256)
        repo.remove(listed.id)
        assertTrue(repo.all().isEmpty())

        repo.accept("box.lan:22", "ssh-ed25519", key)
        repo.accept("box.lan:22", "ssh-rsa", other)
        repo.removeHost("BOX.lan:22")
        assertEquals(HostKeyDecision.Unknown(fingerprint), repo.verify("box.lan:22", "ssh-ed25519", key))
    }
}
