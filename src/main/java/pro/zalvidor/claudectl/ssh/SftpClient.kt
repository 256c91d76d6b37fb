package pro.zalvidor.claudectl.ssh

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.SftpProgressMonitor
import java.io.InputStream
import java.io.OutputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import pro.zalvidor.claudectl.files.RemoteFile
import pro.zalvidor.claudectl.files.RemotePath

/**
 * Obsługa transferów SFTP ponad połączeniem SSH. Każda operacja działa na
 * własnym kanale SFTP, który zamykamy po użyciu.
 */
class SftpClient(private val connection: SshConnection) {

    /** Listuje zawartość [path]. Ścieżka jest rozwijana względem home użytkownika,
     *  jeżeli wskazuje "~" lub zaczyna się od "~/". Katalogi idą przed plikami. */
    suspend fun list(path: String): List<RemoteFile> = withChannel { channel ->
        val resolved = resolve(channel, path)
        val entries = channel.ls(resolved)
        // Sorting by descending isDirectory puts directories first, then names compare
        // case-insensitively.
        entries.asSequence()
            .filter { it.filename != "." && it.filename != ".." }
            .map { entry ->
                val attrs = entry.attrs
                RemoteFile(
                    name = entry.filename,
                    // Zapisujemy ścieżkę oryginalną (jak user wpisał), a nie rozwiniętą.
                    path = RemotePath.child(path, entry.filename),
                    isDirectory = attrs.isDir,
                    sizeBytes = attrs.size,
                    modifiedEpochSeconds = attrs.mTime.toLong(),
                    permissions = attrs.permissionsString,
                )
            }
            .sortedWith(compareByDescending<RemoteFile> { it.isDirectory }.thenBy { it.name.lowercase() })
            .toList()
    }

    /** Zwraca opis [path] albo null, gdy nie da się go odczytać. */
    suspend fun stat(path: String): RemoteFile? = withChannel { channel ->
        val resolved = resolve(channel, path)
        // Any stat failure, such as a missing path or denied access, yields null instead of
        // throwing.
        runCatching {
            val attrs = channel.stat(resolved)
            RemoteFile(
                name = RemotePath.name(path),
                path = RemotePath.normalise(path),
                isDirectory = attrs.isDir,
                sizeBytes = attrs.size,
                modifiedEpochSeconds = attrs.mTime.toLong(),
                permissions = attrs.permissionsString,
            )
        }.getOrNull()
    }

    suspend fun homeDirectory(): String = withChannel { channel -> channel.home }

    /** Pobiera [path] do [sink], emitując postęp co pakiet. */
    suspend fun download(
        path: String,
        sink: OutputStream,
        onProgress: (bytesTransferred: Long, total: Long) -> Unit = { _, _ -> },
    ) {
        // The Job is read here because the progress callback is a plain function and cannot read
        // the coroutine context itself.
        val job = coroutineContext[Job]
        withChannel { channel ->
            val resolved = resolve(channel, path)
            // If stat fails, total is -1 and every progress call passes -1 as the total.
            val total = channel.runCatching { stat(resolved).size }.getOrDefault(-1L)
            var done = 0L
            channel.get(
                resolved,
                sink,
                object : SftpProgressMonitor {
                    override fun init(op: Int, src: String?, dest: String?, max: Long) {}

                    override fun count(count: Long): Boolean {
                        done += count
                        onProgress(done, total)
                        // Returning false makes JSch stop the transfer, so cancelling the calling
                        // coroutine aborts the download; with no Job it always runs to the end.
                        return job == null || job.isActive
                    }

                    override fun end() {}
                },
                ChannelSftp.OVERWRITE,
                0,
            )
            // The sink is flushed before the final progress call, which also fires for an empty
            // file where count is never called.
            sink.flush()
            onProgress(done, total)
        }
    }

    /** Wysyła [source] pod ścieżkę [remotePath]. [resume] = true kontynuuje zdalny plik od
     *  jego bieżącego rozmiaru (gdy ten jest większy od zera). */
    suspend fun upload(
        source: InputStream,
        remotePath: String,
        total: Long,
        resume: Boolean = false,
        onProgress: (bytesTransferred: Long, total: Long) -> Unit = { _, _ -> },
    ) {
        val job = coroutineContext[Job]
        withChannel { channel ->
            val resolved = resolve(channel, remotePath)
            val skip = if (resume) {
                // A missing or unreadable remote file gives 0, so the upload falls back to
                // OVERWRITE from the start.
                channel.runCatching { stat(resolved).size }.getOrDefault(0L)
            } else {
                0L
            }
            // Progress counts the bytes already on the server, e.g. a 400-byte remote file plus
            // 100 sent reports 500.
            var done = skip
            channel.put(
                source,
                resolved,
                object : SftpProgressMonitor {
                    override fun init(op: Int, src: String?, dest: String?, max: Long) {}

                    override fun count(count: Long): Boolean {
                        done += count
                        onProgress(done, total)
                        // Returning false aborts the upload once the calling coroutine is
                        // cancelled; with no Job it is never aborted.
                        return job == null || job.isActive
                    }

                    override fun end() {}
                },
                if (resume && skip > 0) ChannelSftp.RESUME else ChannelSftp.OVERWRITE,
            )
            onProgress(done, total)
        }
    }

    suspend fun mkdir(path: String) = withChannel { channel ->
        channel.mkdir(resolve(channel, path))
    }

    suspend fun rename(from: String, to: String) = withChannel { channel ->
        channel.rename(resolve(channel, from), resolve(channel, to))
    }

    suspend fun delete(path: String, recursive: Boolean) = withChannel { channel ->
        deleteTree(channel, resolve(channel, path), recursive)
    }

    private fun deleteTree(channel: ChannelSftp, target: String, recursive: Boolean) {
        // Anything that is not a directory is removed with rm and never recursed into.
        // lstat, so a link to a directory is removed as a link and its target is left alone.
        val isDir = channel.lstat(target).isDir
        if (!isDir) {
            channel.rm(target)
            return
        }
        if (recursive) {
            val entries = channel.ls(target)
            entries.asSequence()
                .filter { it.filename != "." && it.filename != ".." }
                .forEach { deleteTree(channel, "$target/${it.filename}", true) }
        }
        // Without recursive, only an empty directory can be removed; the server rejects rmdir
        // otherwise.
        channel.rmdir(target)
    }

    /** Wykonuje [block] na świeżym kanale SFTP, zwalniając go niezależnie od wyniku. */
    private suspend fun <T> withChannel(block: suspend (ChannelSftp) -> T): T =
        withContext(Dispatchers.IO) {
            val channel = connection.openSftp()
            // The channel is closed on success and on any failure, including cancellation, and the
            // error is rethrown.
            try {
                val result = block(channel)
                connection.closeSftp(channel)
                result
            } catch (e: Throwable) {
                connection.closeSftp(channel)
                throw e
            }
        }

    /** Rozwija `~/` i `~` w ścieżki absolutne względem home użytkownika. Inne ścieżki
     *  zwracane są tylko po normalizacji — JSch sam rozwiązuje relatywne względem CWD. */
    private fun resolve(channel: ChannelSftp, path: String): String {
        val normalised = RemotePath.normalise(path)
        return when {
            normalised == "~" -> channel.home
            // With home "/home/u", "~/docs" becomes "/home/u/docs".
            normalised.startsWith("~/") -> "${channel.home}/${normalised.removePrefix("~/")}"
            else -> normalised
        }
    }
}
