package pro.zalvidor.claudectl.data.security

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrivateKeyFileTest {
    // An OpenSSH key blob names its algorithm in clear text.
    private val body = Base64.getMimeEncoder(70, "\r\n".toByteArray())
        .encodeToString("openssh-key-v1\u0000\u0000\u0000\u0000\u000bssh-ed25519".repeat(3).toByteArray())
    private val key = "-----BEGIN OPENSSH PRIVATE KEY-----\r\n$body\r\n-----END OPENSSH PRIVATE KEY-----\r\n"

    @Test
    fun keyFilesAreToldFromEverythingElse() {
        val loaded = PrivateKeyFile.parse("\n\n$key\n".toByteArray()) as PrivateKeyFile.Result.Loaded
        assertEquals("ed25519", loaded.keyType)
        assertEquals(key.replace("\r\n", "\n"), loaded.pem)
        val rsa = "-----BEGIN RSA PRIVATE KEY-----\nMIIE\n-----END RSA PRIVATE KEY-----"
        assertEquals("RSA", (PrivateKeyFile.parse(rsa.toByteArray()) as PrivateKeyFile.Result.Loaded).keyType)

        fun parse(text: String) = PrivateKeyFile.parse(text.toByteArray())
        assertEquals(PrivateKeyFile.Result.PublicKey, parse("ssh-ed25519 AAAAC3Nz me@box\n"))
        assertEquals(PrivateKeyFile.Result.PuttyKey, parse("PuTTY-User-Key-File-3: ssh-ed25519\n"))
        assertEquals(PrivateKeyFile.Result.NotAKey, parse("-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----"))
        assertEquals(PrivateKeyFile.Result.NotAKey, parse("-----BEGIN RSA PRIVATE KEY-----\nMIIE\n"))
        assertEquals(PrivateKeyFile.Result.NotAKey, PrivateKeyFile.parse(byteArrayOf(0x50, 0x4b, 0x03, 0x04, 0)))
    }

    @Test
    fun thePickerReadsAPickedFileUpToTheLimit() {
        val resolver = ApplicationProvider.getApplicationContext<Context>().contentResolver
        val dir = File(System.getProperty("java.io.tmpdir"), "pkf-${System.nanoTime()}").apply { mkdirs() }
        val picked = File(dir, "id_ed25519").apply { writeText(key) }
        val large = File(dir, "big.pem").apply { writeBytes(ByteArray(PrivateKeyFile.MAX_BYTES + 1) { 'A'.code.toByte() }) }
        try {
            assertEquals("ed25519", (PrivateKeyPicker.read(resolver, Uri.fromFile(picked)) as PrivateKeyFile.Result.Loaded).keyType)
            assertEquals(PrivateKeyFile.Result.TooLarge, PrivateKeyPicker.read(resolver, Uri.fromFile(large)))
            assertEquals(PrivateKeyFile.Result.Unreadable, PrivateKeyPicker.read(resolver, Uri.fromFile(File(dir, "gone"))))
            assertEquals("id_ed25519", PrivateKeyPicker.displayName(resolver, Uri.fromFile(picked)))
        } finally {
            dir.deleteRecursively()
        }
    }
}
