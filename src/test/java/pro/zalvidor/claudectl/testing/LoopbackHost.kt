package pro.zalvidor.claudectl.testing

import java.io.File
import java.util.UUID
import org.junit.rules.ExternalResource
import pro.zalvidor.claudectl.data.db.KnownHostEntity
import pro.zalvidor.claudectl.di.AppContainer
import pro.zalvidor.claudectl.domain.AuthMethod
import pro.zalvidor.claudectl.domain.Profile
import pro.zalvidor.claudectl.ssh.AppHostKeyRepository
import pro.zalvidor.claudectl.stubs.keystore.AndroidKeyStoreStub

/**
 * The loopback server of stubs/host: started once per test JVM (the start script is idempotent)
 * and left running for the other test classes; `stubs/host/stop` ends it.
 */
class LoopbackHost : ExternalResource() {
    override fun before() {
        env
    }

    val host: String get() = env.getValue("HOST")
    val port: Int get() = env.getValue("PORT").toInt()
    val user: String get() = env.getValue("USER")
    val password: String get() = env.getValue("PASSWORD")
    val remoteHome: String get() = env.getValue("REMOTE_HOME")
    val display: String get() = env.getValue("DISPLAY")

    /** A private key file of the state dir: KEY, KEY_RSA or KEY_ENCRYPTED. */
    fun key(name: String = "KEY"): ByteArray = File(env.getValue(name)).readBytes()

    val keyPassphrase: String get() = env.getValue("KEY_PASSPHRASE")

    /** The host's public key as `type base64`. */
    val hostKey: List<String> get() = File(env.getValue("HOST_KEY")).readText().trim().split(" ")

    /** The host as the app's known hosts name it. */
    val hostPort: String get() = AppHostKeyRepository.hostPortOf(host, port)

    /** [hostKey] with one character of its key changed: what a changed host presents. */
    val changedHostKey: List<String>
        get() = hostKey.let { (type, key) -> listOf(type, key.replaceRange(40, 41, if (key[40] == 'A') "B" else "A")) }

    /** The known-hosts list that trusts [key] for this host. */
    fun knownHosts(key: List<String> = hostKey) = listOf(KnownHostEntity("k", hostPort, key[0], key[1], "", 0))

    /**
     * What a person did before: [profile] saved in [container] with this host's password and,
     * with [trustKey], the host's key trusted.
     */
    suspend fun save(container: AppContainer, profile: Profile, trustKey: Boolean = true) {
        AndroidKeyStoreStub.install()
        container.profileRepository.save(profile)
        container.profileRepository.saveCredentials(profile.id, password.toCharArray(), null, null, null, null, authBound = false)
        if (trustKey) container.knownHostRepository.accept(hostPort, hostKey[0], hostKey[1])
    }

    fun profile(authMethod: AuthMethod = AuthMethod.PASSWORD, useTmux: Boolean = true) = Profile(
        id = UUID.randomUUID().toString(),
        name = "loopback",
        host = host,
        port = port,
        username = user,
        authMethod = authMethod,
        useTmux = useTmux,
        biometricRequired = false,
    )

    /** Runs [command] on this machine as the test user, outside the app. */
    fun runAsUser(command: String): String {
        val process = ProcessBuilder("su", "-", user, "-c", command).redirectErrorStream(true).start()
        return process.inputStream.bufferedReader().readText().also { process.waitFor() }
    }

    companion object {
        private val env: Map<String, String> by lazy {
            val process = ProcessBuilder("bash", File("stubs/host/start").absolutePath)
                .redirectErrorStream(true)
                .start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "stubs/host/start failed:\n$output" }
            output.lines().filter { Regex("[A-Z_]+=.*").matches(it) }
                .associate { it.substringBefore('=') to it.substringAfter('=') }
        }
    }
}
