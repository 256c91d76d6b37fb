package pro.zalvidor.claudectl.ssh

import com.jcraft.jsch.ChannelShell
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

class ShellChannel internal constructor(
    private val channel: ChannelShell,
    private val onClosed: () -> Unit,
) {
    private lateinit var input: InputStream
    private lateinit var output: OutputStream

    val isConnected: Boolean get() = channel.isConnected
    /**
     * Stays -1 until the channel has closed, since no exit code exists before then.
     */
    val exitStatus: Int get() = if (channel.isClosed) channel.exitStatus else -1

    internal suspend fun connect() = withContext(Dispatchers.IO) {
        // Both streams are taken before connect() so that output sent as soon as the channel opens
        // already has a reader.
        input = channel.inputStream
        output = channel.outputStream
        channel.connect(CONNECT_TIMEOUT_MS)
    }

    // Remote output as a cold Flow. Started by collecting; cancelling the collector
    // cancels the reader loop and closes the flow.
    fun output(): Flow<ByteArray> = callbackFlow {
        val job = launch(Dispatchers.IO) {
            val buf = ByteArray(READ_BUFFER)
            try {
                while (isActive) {
                    val n = input.read(buf) // <0 means EOF
                    if (n < 0) break
                    // buf is reused by the next read, so each chunk is copied to exactly n bytes
                    // before it is queued.
                    // send waits while the buffer is full, so no chunk is dropped.
                    if (n > 0) send(buf.copyOf(n))
                    // read() blocks without checking for cancellation, so the check is repeated
                    // after each read returns.
                    ensureActive()
                }
            } catch (_: Exception) {
                // socket reset/closed -> end of stream
            } finally {
                // Ends the flow on EOF, on a read error and on cancellation alike.
                close()
            }
        }
        awaitClose { job.cancel() }
    }.flowOn(Dispatchers.IO)

    suspend fun write(bytes: ByteArray) = withContext(Dispatchers.IO) {
        output.write(bytes)
        output.flush()
    }

    suspend fun write(text: String) = write(text.toByteArray())

    suspend fun resize(cols: Int, rows: Int) = withContext(Dispatchers.IO) {
        // Pixel size assumes an 8x16 cell, e.g. 80x24 gives 640x384.
        channel.setPtySize(cols, rows, cols * 8, rows * 16)
    }

    fun close() {
        runCatching { channel.disconnect() }
        // Runs even when disconnect() throws.
        onClosed()
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_BUFFER = 8_192
    }
}
