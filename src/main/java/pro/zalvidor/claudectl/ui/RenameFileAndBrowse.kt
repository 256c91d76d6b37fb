package pro.zalvidor.claudectl.ui

import pro.zalvidor.claudectl.files.RemoteFile
import pro.zalvidor.claudectl.ssh.SftpClient
import pro.zalvidor.claudectl.ssh.SshConnection

/** Renames a remote file/dir over SFTP, then refreshes the listing. */
internal suspend fun renameFileAndBrowse(
    model: AppViewModel,
    connection: SshConnection,
    file: RemoteFile,
    newName: String,
    onFinished: (ok: Boolean, error: String) -> Unit,
) {
    val result = runCatching { SftpClient(connection).rename(file.path, newName) }
    // The error text is empty on success, and also when the exception has no message.
    onFinished(result.isSuccess, result.exceptionOrNull()?.message ?: "")
    // Refreshes after either outcome.
    model.browse(model._files.value.directory)
}
