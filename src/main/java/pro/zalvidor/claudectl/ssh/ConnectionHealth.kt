package pro.zalvidor.claudectl.ssh

/**
 * Logic behind the keep-alive reconnect loop, separated from the IO path so the decision about
 * *whether to reconnect* can be reasoned about on its own.
 */
object ConnectionHealth {
    /** Interval of the connection watchdog. */
    const val WATCHDOG_INTERVAL_MS = 5_000L

    /** Reconnect only when the session is no longer alive while the state still reports [ConnectionState.Connected]. */
    fun shouldReconnect(sessionAlive: Boolean, state: ConnectionState): Boolean {
        // Disconnected, Connecting and Reconnecting return false, so the watchdog leaves in-flight
        // or idle profiles alone.
        return !sessionAlive && state is ConnectionState.Connected
    }
}
