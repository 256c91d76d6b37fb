package pro.zalvidor.claudectl.ui

import java.io.OutputStream

import kotlinx.coroutines.flow.update

import pro.zalvidor.claudectl.files.RemoteFile
import pro.zalvidor.claudectl.ssh.SftpClient
import pro.zalvidor.claudectl.ssh.SshConnection

/** Streams [file] from the remote host into [sink], reporting progress as it goes. */
internal suspend fun transferFile(
    model: AppViewModel,
    connection: SshConnection,
    file: RemoteFile,
    sink: OutputStream,
) {
    val client = SftpClient(connection)
    // Each progress callback replaces the download state. A total of zero or less falls back to
    // the listed size, so total 0 with sizeBytes 4096 shows 4096.
    client.download(file.path, sink) { transferred, total ->
        model._files.update {
            it.copy(
                download =
                    DownloadUiState(
                        name = file.name,
                        bytes = transferred,
                        total = if (total > 0) total else file.sizeBytes,
                    ),
            )
        }
    }
}
