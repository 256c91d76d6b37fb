/*
 * Checks whether a host accepts TCP on a port and answers with an SSH identification line, turning
 * each outcome into a Verdict. probe resolves the name, then connects on the IO dispatcher, using
 * one timeout for both the connect and the reads. It then passes the open socket to readBanner and
 * tests the line for the SSH- prefix. Failures map to verdicts by exception type, and the tailnet
 * flag rides along on Timeout and NoRoute.
 */
package pro.zalvidor.claudectl.ssh

import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Probes a host over TCP and classifies the outcome:
 *
 *  - DNS failed               → [Verdict.Unresolved]
 *  - timeout / other I/O error → [Verdict.Timeout]
 *  - connection refused       → [Verdict.PortClosed]
 *  - no route / unreachable   → [Verdict.NoRoute]
 *  - connected + SSH banner   → [Verdict.Reachable], otherwise [Verdict.NotSsh]
 */
object HostProbe {

    const val DEFAULT_TIMEOUT_MS = 8000

    sealed interface Verdict {
        data class Reachable(val address: String, val latencyMillis: Long, val banner: String) : Verdict
        data class NotSsh(val address: String, val latencyMillis: Long) : Verdict
        data class Timeout(val address: String, val tailnet: Boolean) : Verdict
        data class PortClosed(val address: String) : Verdict
        data class NoRoute(val address: String, val tailnet: Boolean) : Verdict
        data class Unresolved(val host: String) : Verdict
    }

    /** Whether [address] sits in the Tailscale CGNAT block 100.64.0.0/10. */
    fun isTailnetAddress(address: InetAddress): Boolean {
        val bytes = address.address
        if (bytes.size != 4) return false
        // Kotlin bytes are signed, so masking with 0xFF restores the octet, e.g. byte -56 becomes
        // 200.
        val first = bytes[0].toInt() and 0xFF
        val second = bytes[1].toInt() and 0xFF
        return first == 100 && second in 64..127
    }

    fun looksLikeMagicDns(host: String): Boolean = host.endsWith(".ts.net", ignoreCase = true)

    suspend fun probe(host: String, port: Int, timeoutMillis: Int = DEFAULT_TIMEOUT_MS): Verdict =
        withContext(Dispatchers.IO) {
            val resolved = try {
                InetAddress.getByName(host)
            } catch (_: UnknownHostException) {
                return@withContext Verdict.Unresolved(host)
            }
            // Computed before connecting so the failure verdicts can carry it.
            val tailnet = isTailnetAddress(resolved) || looksLikeMagicDns(host)
            val started = System.nanoTime()
            try {
                Socket().use { socket ->
                    socket.soTimeout = timeoutMillis
                    socket.connect(InetSocketAddress(resolved, port), timeoutMillis)
                    // SSH servers speak first — the banner is the real proof there's sshd behind it.
                    val banner = readBanner(socket)
                    // Spans connect plus banner read; 12_500_000 ns elapsed gives 12 ms after
                    // integer division.
                    val latency = (System.nanoTime() - started) / 1_000_000
                    if (banner.startsWith("SSH-")) {
                        Verdict.Reachable(resolved.hostAddress ?: host, latency, banner)
                    } else {
                        Verdict.NotSsh(resolved.hostAddress ?: host, latency)
                    }
                }
            } catch (_: SocketTimeoutException) {
                // The specific catches must come before the final IOException catch, which would
                // otherwise absorb them.
                Verdict.Timeout(resolved.hostAddress ?: host, tailnet)
            } catch (_: NoRouteToHostException) {
                Verdict.NoRoute(resolved.hostAddress ?: host, tailnet)
            } catch (e: ConnectException) {
                // "Connection refused" vs "unreachable" — same exception type, telling strings.
                val message = e.message
                if (message != null && message.contains("unreachable", ignoreCase = true)) {
                    Verdict.NoRoute(resolved.hostAddress ?: host, tailnet)
                } else {
                    Verdict.PortClosed(resolved.hostAddress ?: host)
                }
            } catch (_: IOException) {
                // Any remaining I/O failure is reported as Timeout as well.
                Verdict.Timeout(resolved.hostAddress ?: host, tailnet)
            }
        }

    internal fun readBanner(socket: Socket): String {
        val input: InputStream = socket.getInputStream()
        val sb = StringBuilder()
        try {
            // At most 255 characters are kept; a longer line is cut without error.
            while (sb.length < 255) {
                val c = input.read()
                // Each byte becomes one char, and carriage returns are dropped, so "SSH-2.0-x\r\n"
                // yields "SSH-2.0-x".
                if (c < 0 || c == '\n'.code) break
                if (c != '\r'.code) sb.append(c.toChar())
            }
        } catch (_: IOException) {
            // Whatever was read before the failure is still returned.
        }
        return sb.toString()
    }
}
