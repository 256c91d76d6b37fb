package pro.zalvidor.claudectl.ui

import kotlinx.coroutines.flow.update

import pro.zalvidor.claudectl.agent.ShellQuoting
import pro.zalvidor.claudectl.core.AppLog
import pro.zalvidor.claudectl.ssh.SshConnection

/**
 * Runs [command] in [directory] over SSH and stores its output, exit code or
 * error in the history entry matching [entry]'s id.
 */
internal suspend fun runSshCommand(
    model: AppViewModel,
    directory: String,
    command: String,
    connection: SshConnection,
    entry: ExecEntry,
) {
    // Only the directory is quoted, so the command keeps its shell syntax. If the cd fails, the
    // command never runs.
    val script = "cd ${ShellQuoting.quotePath(directory)} && $command"
    // Exec failures are captured and recorded in the entry instead of propagating.
    val outcome = runCatching { connection.exec(script, timeoutMillis = 120_000) }
    AppLog.d("ssh") {
        val exit = outcome.getOrNull()?.exitCode
        "exec in $directory: ${command.length} chars -> exit $exit"
    }
    // Clears running and keeps only the first 50 history entries.
    model._exec.update { state ->
        state.copy(
            running = false,
            history =
                state.history.map {
                    if (it.id != entry.id) return@map it
                    val error = outcome.exceptionOrNull()
                    if (error != null) {
                        // A thrown error is recorded as exit -1, with the class name used when
                        // there is no message.
                        it.copy(exitCode = -1, error = error.message ?: error.javaClass.simpleName)
                    } else {
                        val result = outcome.getOrThrow()
                        // Each stream is capped at 64,000 chars, and exit code -1 is reported as a
                        // timeout.
                        it.copy(
                            stdout = result.stdout.trimEnd().take(64_000),
                            stderr = result.stderr.trimEnd().take(64_000),
                            exitCode = result.exitCode,
                            error = if (result.exitCode == -1) "timed out" else null,
                        )
                    }
                }.take(50),
        )
    }
}
