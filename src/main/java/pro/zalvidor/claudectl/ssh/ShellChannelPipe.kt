package pro.zalvidor.claudectl.ssh

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Forwards [channel]'s remote output into [onChunk]. Returns the collector Job;
 * cancel it to tear down.
 */
fun CoroutineScope.pipeInto(
    channel: ShellChannel,
    onChunk: suspend (ByteArray) -> Unit,
): Job = launch { channel.output().collect { onChunk(it) } }
