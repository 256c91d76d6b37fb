package pro.zalvidor.claudectl.files

/** One entry of a remote folder, as SFTP lists it. [path] keeps the `~` form it was asked with. */
data class RemoteFile(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val sizeBytes: Long,
    val modifiedEpochSeconds: Long,
    val permissions: String,
) {
    val kind: FileKind get() = if (isDirectory) FileKind.OTHER else FileKind.of(name)
}
