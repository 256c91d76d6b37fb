/*
 * Wraps one JSch SSH session and opens shell, SFTP, direct-tcpip and exec channels on it, always
 * on the IO dispatcher. The companion connect builds the session: it installs an
 * AppHostKeyRepository for the target host and port, adds a key identity or password, applies
 * algorithm and keepalive settings, then connects. Shell, SFTP and tunnel channels raise a shared
 * counter once they connect, and each has its own release path that lowers it again: the
 * ShellChannel callback, closeSftp, or Tunnel.close. Exec channels are never counted, and
 * disconnect resets the counter to zero.
 */
package pro.zalvidor.claudectl.ssh

import com.jcraft.jsch.ChannelDirectTCPIP
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.ChannelShell
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.zalvidor.claudectl.data.db.KnownHostEntity
import pro.zalvidor.claudectl.domain.AuthMethod
import pro.zalvidor.claudectl.domain.Profile

/**
 * A live SSH session. Channels are multiplexed over the single TCP connection;
 * every open channel is counted until it is released.
 */
class SshConnection private constructor(
    private val session: Session,
    val profileId: String,
    val hostPort: String,
) {
    /**
     * Atomic because channels open on IO dispatcher threads, while closeSftp and the release
     * callbacks can run on any caller's thread.
     */
    private val openChannels = AtomicInteger(0)

    val isConnected: Boolean get() = session.isConnected
    val channelCount: Int get() = openChannels.get()

    /** Interactive PTY shell at the given grid size. */
    suspend fun openShell(cols: Int, rows: Int): ShellChannel = withContext(Dispatchers.IO) {
        val channel = session.openChannel("shell") as ChannelShell
        // The pixel size assumes 8x16 pixels per cell, so 80 columns by 24 rows gives 640x384.
        channel.setPtyType(PTY_TYPE, cols, rows, cols * 8, rows * 16)
        channel.setPty(true)
        val shell = ShellChannel(channel) {
            openChannels.decrementAndGet()
        }
        shell.connect()
        // The counter goes up only after connect returns, so a shell that fails to connect is
        // never counted.
        openChannels.incrementAndGet()
        shell
    }

    /** File-browser SFTP channel. */
    suspend fun openSftp(): ChannelSftp = withContext(Dispatchers.IO) {
        val channel = session.openChannel("sftp") as ChannelSftp
        channel.connect(CHANNEL_TIMEOUT_MS)
        // Setting the filename encoding is best effort.
        runCatching { channel.setFilenameEncoding("UTF-8") }
        // The encoding call runs after connect, and the count goes up only when connect has not
        // thrown.
        openChannels.incrementAndGet()
        channel
    }

    fun closeSftp(channel: ChannelSftp) {
        runCatching { channel.disconnect() }
        // The decrement runs even if disconnect throws, and each call decrements once, so call it
        // exactly once for each channel from openSftp.
        openChannels.decrementAndGet()
    }

    /**
     * Opens a `direct-tcpip` channel, which the remote sshd connects to
     * `host:port`, and exposes its streams as a [Tunnel].
     */
    suspend fun openTunnel(host: String, port: Int): Tunnel = withContext(Dispatchers.IO) {
        val channel = session.openChannel("direct-tcpip") as ChannelDirectTCPIP
        channel.setHost(host)
        channel.setPort(port)
        // The streams are obtained before the channel connects.
        val input = channel.inputStream
        val output = channel.outputStream
        channel.connect(CHANNEL_TIMEOUT_MS)
        openChannels.incrementAndGet()
        Tunnel(input, output) {
            // Disconnect is skipped if the channel has already closed. The decrement still
            // happens, and the Tunnel guard keeps it to one per tunnel.
            if (!channel.isClosed) runCatching { channel.disconnect() }
            openChannels.decrementAndGet()
        }
    }

    /** One-shot command, e.g. a health probe. */
    suspend fun exec(command: String, timeoutMs: Int = 15_000, stdin: ByteArray? = null): ExecResult =
        withContext(Dispatchers.IO) {
            val channel = session.openChannel("exec") as ChannelExec
            try {
                channel.setCommand(command)
                // A null stdin leaves the channel's input unset, so the command gets no input
                // bytes.
                if (stdin != null) channel.setInputStream(ByteArrayInputStream(stdin))
                val out = ByteArrayOutputStream()
                val err = ByteArrayOutputStream()
                channel.setOutputStream(out)
                channel.setErrStream(err)
                // timeoutMs bounds the connect and then the polling loop separately. With the
                // default 15000, the call can take up to about 30 seconds.
                channel.connect(timeoutMs)
                // Poll until the channel closes or the deadline passes.
                val deadline = System.currentTimeMillis() + timeoutMs
                // Checks every 20 ms whether the remote side has closed the channel. Output keeps
                // collecting into the buffers meanwhile.
                while (!channel.isClosed && System.currentTimeMillis() < deadline) {
                    Thread.sleep(20)
                }
                // If the deadline passes first, exitCode is -1 and stdout and stderr hold whatever
                // arrived so far.
                ExecResult(
                    exitCode = if (channel.isClosed) channel.exitStatus else -1,
                    stdout = out.toString(Charsets.UTF_8.name()),
                    stderr = err.toString(Charsets.UTF_8.name()),
                )
            } finally {
                // Runs on success, timeout and exception alike. Exec channels were never counted,
                // so there is nothing to decrement here.
                runCatching { channel.disconnect() }
            }
        }

    fun disconnect() {
        runCatching { session.disconnect() }
        // Closing the session ends every channel multiplexed on it, so the count is cleared
        // directly instead of per channel.
        openChannels.set(0)
    }

    data class ExecResult(
        val exitCode: Int,
        val stdout: String,
        val stderr: String,
    ) {
        /**
         * Only 0 counts as success, so a timed-out exec (-1) is a failure.
         */
        val isSuccess: Boolean get() = exitCode == 0
    }

    /**
     * Streams of a `direct-tcpip` channel. [close] is idempotent; its
     * [onClose] releases the underlying channel.
     */
    class Tunnel(
        val input: InputStream,
        val output: OutputStream,
        private val onClose: () -> Unit,
    ) : Closeable {
        private val closed = AtomicBoolean(false)

        override fun close() {
            // compareAndSet lets only the first close, even among concurrent calls, run onClose.
            if (closed.compareAndSet(false, true)) onClose()
        }
    }

    companion object {
        const val PTY_TYPE = "xterm-256color"
        private const val CHANNEL_TIMEOUT_MS = 15_000

        suspend fun connect(
            profile: Profile,
            credentials: SshCredentials,
            knownHosts: List<KnownHostEntity>,
            keepaliveSeconds: Int,
        ): SshConnection = withContext(Dispatchers.IO) {
            val hostPort = AppHostKeyRepository.hostPortOf(profile.host, profile.port)
            val jsch = JSch()
            val repository = AppHostKeyRepository(hostPort, knownHosts)
            jsch.setHostKeyRepository(repository)

            // A key identity is added only when the auth method uses a key and a PEM is present.
            // Otherwise JSch has no identity to offer.
            if (profile.authMethod.usesKey && credentials.privateKeyPem != null) {
                jsch.addIdentity(profile.name, credentials.privateKeyPem, null, credentials.passphrase)
            }

            val session = jsch.getSession(profile.username, profile.host, profile.port)
            session.setConfig(SshAlgorithmPolicy.sessionConfig())
            if (profile.authMethod == AuthMethod.PASSWORD && credentials.password != null) {
                session.setPassword(credentials.password)
            }
            session.setUserInfo(
                RefusingUserInfo(
                    password = credentials.password,
                    passphrase = credentials.passphrase?.toString(Charsets.UTF_8),
                )
            )
            // Converts seconds to milliseconds, so 30 becomes 30000.
            session.setServerAliveInterval(keepaliveSeconds * 1000)
            session.setServerAliveCountMax(profile.keepaliveCountMax)

            try {
                session.connect(profile.connectTimeoutMillis)
            } catch (failure: Exception) {
                // An untrusted host key is reported as a HostKeyException
                // rather than as the raw connection failure.
                val decision = repository.lastDecision
                val presented = repository.lastPresented
                // The repository records its decision and the presented key during connect. The
                // failure becomes a HostKeyException only when a non-Trusted decision and a key
                // were both recorded; any other failure is rethrown unchanged.
                if (decision != null && decision !is HostKeyDecision.Trusted && presented != null) {
                    throw HostKeyException(
                        decision = decision,
                        hostPort = hostPort,
                        keyType = presented.keyType,
                        base64Key = presented.base64Key,
                    )
                }
                throw failure
            } finally {
                // Wiping runs whether connect succeeds or throws.
                credentials.wipe()
            }

            SshConnection(session, profile.id, hostPort)
        }
    }
}
