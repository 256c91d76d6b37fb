/*
 * Runs the SSH layer against the loopback host: password logins and logins with each private key
 * kind, host-key checks against a known-hosts list, the reachability and load probes, the
 * connection manager's reconnect after the server kills its session, and a shell whose output is
 * collected more slowly than it arrives. Each test opens its own connections and disconnects them
 * itself. The class rule makes sure the server is up before any test runs.
 */
package pro.zalvidor.claudectl.ssh

import android.app.Application
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.zalvidor.claudectl.data.db.KnownHostEntity
import pro.zalvidor.claudectl.domain.AuthMethod
import pro.zalvidor.claudectl.testing.LoopbackHost

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SshConnectionTest {
    companion object {
        @get:ClassRule @JvmStatic val host = LoopbackHost()
    }

    /**
     * Defaults to the known-hosts list that trusts the host's real key, so only the host-key test
     * passes another list. runBlocking makes each call return the connected session or throw.
     */
    private fun connect(auth: AuthMethod, credentials: SshCredentials, knownHosts: List<KnownHostEntity> = host.knownHosts()) =
        runBlocking { SshConnection.connect(host.profile(auth), credentials, knownHosts, keepaliveSeconds = 30) }

    @Test
    fun logsInWithPasswordAndEachKeyKindAndRunsCommands() = runBlocking {
        val logins = listOf(
            connect(AuthMethod.PASSWORD, SshCredentials(password = host.password)),
            connect(AuthMethod.KEY, SshCredentials(privateKeyPem = host.key("KEY"))),
            connect(AuthMethod.KEY, SshCredentials(privateKeyPem = host.key("KEY_RSA"))),
            connect(
                AuthMethod.KEY_PASSPHRASE,
                SshCredentials(privateKeyPem = host.key("KEY_ENCRYPTED"), passphrase = host.keyPassphrase.toByteArray()),
            ),
        )
        // Each login runs one command that writes to both streams and exits with 3, so stdout,
        // stderr and the exit code are checked separately for every auth kind.
        for (connection in logins) {
            val result = connection.exec("whoami; echo oops >&2; exit 3")
            assertEquals(host.user + "\n", result.stdout)
            assertEquals("oops\n", result.stderr)
            assertEquals(3, result.exitCode)
            connection.disconnect()
        }
    }

    @Test
    fun hostKeyIsRefusedUntilTrustedAndAChangedKeyIsBlocked() {
        // An empty known-hosts list leaves the key Unknown, so connect throws a HostKeyException
        // carrying that decision. The cast fails the test if something else was thrown, or if
        // nothing was, since null cannot be cast here.
        val unknown = runCatching { connect(AuthMethod.PASSWORD, SshCredentials(password = host.password), emptyList()) }
        val decision = (unknown.exceptionOrNull() as HostKeyException).decision
        assertTrue(decision is HostKeyDecision.Unknown)

        // A list that trusts a key with one character changed, for the same host and port, must
        // give Changed rather than Unknown.
        val changed = runCatching { connect(AuthMethod.PASSWORD, SshCredentials(password = host.password), host.knownHosts(host.changedHostKey)) }
        assertTrue((changed.exceptionOrNull() as HostKeyException).decision is HostKeyDecision.Changed)
    }

    @Test
    fun probesReachabilityAndLoad() = runBlocking {
        val verdict = HostProbe.probe(host.host, host.port)
        assertTrue(verdict.toString(), verdict is HostProbe.Verdict.Reachable)

        val connection = connect(AuthMethod.PASSWORD, SshCredentials(password = host.password))
        val load = HostLoadProbe.parse(connection.exec(HostLoadProbe.COMMAND).stdout)
        connection.disconnect()
        // The host is this machine, so the probe's CPU count must equal the JVM's.
        assertEquals(Runtime.getRuntime().availableProcessors(), load.cpus)
        assertTrue(load.memUsedPercent!! in 0..100 && load.diskUsedPercent!! in 0..100 && load.uptimeSeconds!! > 0)
    }

    @Test
    fun managerReconnectsAfterTheLinkDrops() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val profile = host.profile(AuthMethod.PASSWORD)
        // Known hosts and credentials are given as lambdas, and the reconnect below gets no
        // further input from the test.
        val manager = SshConnectionManager(scope, { host.knownHosts() }, { SshCredentials(password = host.password) })
        try {
            manager.connect(profile)
            val first = manager.connectionFor(profile.id)!!
            assertTrue((manager.status.value.stateFor(profile.id) as ConnectionState.Connected).tmuxAvailable)
            // The server side of this session goes away: sshd's process for it is the shell's parent.
            runCatching { first.exec("kill -9 \$PPID") }
            // The kill ends the exec call itself, hence the runCatching. The test then waits up to
            // 30 s for a Connected event marked reconnected; a plain Connected would not prove
            // that the drop was noticed.
            val back = withTimeout(30_000) {
                manager.events.first { it is SshConnectionManager.Event.Connected && it.reconnected }
            }
            assertEquals(profile.id, back.profileId)
            // The connection now returned for the profile must answer commands, so it is a live
            // one and not the killed one.
            assertEquals("ok\n", manager.connectionFor(profile.id)!!.exec("echo ok").stdout)
        } finally {
            manager.disconnectAll()
            scope.cancel()
        }
    }

    @Test
    fun aShellsOutputReachesASlowCollectorWhole() = runBlocking {
        val connection = connect(AuthMethod.PASSWORD, SshCredentials(password = host.password))
        val shell = connection.openShell(80, 24)
        // Writes two million y's and then END. The command is typed as EN''D, which the shell
        // joins into END, so only the output contains END and the echoed command line does not.
        shell.write("head -c 2000000 /dev/zero | tr '\\0' y; echo; echo EN''D\n")
        var ys = 0
        var tail = ""
        val ended = CompletableDeferred<Unit>()
        // Slower than the shell writes, so the chunks pile up behind the collector.
        val collector = launch(Dispatchers.IO) {
            shell.output().collect { chunk ->
                delay(2)
                ys += chunk.count { it == 'y'.code.toByte() }
                // Keeping the last 64 characters across chunks finds END even when it is split
                // between two chunks.
                tail = (tail + String(chunk)).takeLast(64)
                if ("END" in tail) ended.complete(Unit)
            }
        }
        // If END never arrives within 60 s the wait gives up, and the count assertion below
        // reports the shortfall.
        withTimeoutOrNull(60_000) { ended.await() }
        // Closing the shell ends the reader's blocking read, and with it the collector.
        shell.close()
        collector.join()
        connection.disconnect()
        // The check is at least rather than exactly, because the echoed command line itself holds
        // y's. A smaller count would mean chunks were lost behind the slow collector.
        assertTrue("$ys", ys >= 2_000_000)
    }
}
