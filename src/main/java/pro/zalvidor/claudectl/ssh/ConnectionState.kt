/*
 * Models a connection's lifecycle as a closed set of states, where only Connected counts as
 * usable.
 */
package pro.zalvidor.claudectl.ssh

sealed interface ConnectionState {
    data object Disconnected : ConnectionState
    data object Connecting : ConnectionState
    data class Connected(val since: Long, val tmuxAvailable: Boolean) : ConnectionState
    data class Reconnecting(val attempt: Int, val nextDelayMillis: Long) : ConnectionState
    data class HostKeyBlocked(val stored: String, val presented: String) : ConnectionState

    data class Failed(val reason: String) : ConnectionState

    /**
     * Connecting and Reconnecting read as unusable, just like Failed or HostKeyBlocked.
     */
    val isUsable: Boolean get() = this is Connected
}
