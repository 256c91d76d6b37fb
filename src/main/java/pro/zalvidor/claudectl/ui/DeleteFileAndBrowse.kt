package pro.zalvidor.claudectl.ui

import pro.zalvidor.claudectl.files.RemoteFile
import pro.zalvidor.claudectl.ssh.SftpClient
import pro.zalvidor.claudectl.ssh.SshConnection

/** Deletes a remote file/dir over SFTP, then refreshes the listing. */
internal suspend fun deleteFileAndBrowse(
    model: AppViewModel,
    connection: SshConnection,
    file: RemoteFile,
    onFinished: (ok: Boolean, error: String) -> Unit,
) {
    val result =
        runCatching {
            SftpClient(connection).delete(file.path, file.isDirectory)
        }
    onFinished(result.isSuccess, result.exceptionOrNull()?.message ?: "")
    // The listing is refreshed whether or not the delete succeeded, so the view shows what the
    // server now holds.
    model.browse(model._files.value.directory)
}
