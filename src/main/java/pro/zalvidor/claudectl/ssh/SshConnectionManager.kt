/*
 * Keeps one SSH link per profile id in a map guarded by a registry mutex, and publishes every
 * link's state into one shared status flow and one shared event flow. connect creates or reuses a
 * link and opens it. Each open connection gets a watchdog job. Loss reports from callers or the
 * watchdog launch a backoff reconnect loop that retries until an open succeeds or a host key error
 * stops it. Each link serialises its opens with its own mutex, and close cancels the reconnect and
 * watchdog jobs before taking that mutex.
 */
package pro.zalvidor.claudectl.ssh

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import pro.zalvidor.claudectl.agent.TmuxSession
import pro.zalvidor.claudectl.core.AppLog
import pro.zalvidor.claudectl.data.db.KnownHostEntity
import pro.zalvidor.claudectl.domain.Profile

/**
 * Holds one link per server, keyed by profile id.
 */
class SshConnectionManager(
    private val scope: CoroutineScope,
    private val knownHostsProvider: suspend () -> List<KnownHostEntity>,
    private val credentialsProvider: suspend (Profile) -> SshCredentials,
    private val reconnectPolicy: ReconnectPolicy = ReconnectPolicy(),
) {
    /**
     * Every event carries its profile id so subscribers of the single shared flow can tell links
     * apart.
     */
    interface Event {
        val profileId: String

        /**
         * reconnected is true only when the open came from the reconnect loop; tmuxAvailable is
         * false whenever the profile does not use tmux.
         */
        data class Connected(override val profileId: String, val reconnected: Boolean, val tmuxAvailable: Boolean) : Event
        data class Lost(override val profileId: String, val reason: String) : Event
        /**
         * attempts is the loop counter at the attempt that hit a host key error, so the first
         * attempt reports 1.
         */
        data class GaveUp(override val profileId: String, val attempts: Int) : Event
    }

    /** Connection status per profile id. */
    private val _status = MutableStateFlow(ConnectionStatus.Idle)
    /**
     * Links write this through update, which retries its lambda on concurrent change, so publishes
     * from different links do not overwrite each other.
     */
    val status: StateFlow<ConnectionStatus> = _status.asStateFlow()

    /** Connection events from all links. */
    private val _events = MutableSharedFlow<Event>(extraBufferCapacity = 32)
    /**
     * The extra buffer lets tryEmit in onLost succeed without suspending; when the buffer is full
     * and subscribers lag, tryEmit returns false and that Lost event is not delivered.
     */
    val events: SharedFlow<Event> = _events.asSharedFlow()

    /** Guards [links]. */
    private val registryMutex = Mutex()
    private val links = mutableMapOf<String, ServerLink>()

    /** Keepalive interval used for new connections. */
    @Volatile
    private var keepaliveSeconds = DEFAULT_KEEPALIVE

    /**
     * Null both when no link exists and when the link's connection is not connected; reads the map
     * without the registry mutex.
     */
    fun connectionFor(profileId: String): SshConnection? =
        links[profileId]?.connection.takeIf { it?.isConnected == true }

    /**
     * Maps every registered link, including ones reconnecting or whose first connect failed, since
     * neither removes the link.
     */
    fun getConnectedProfiles(): List<Profile> =
        links.values.map { it.profile }

    fun profileById(profileId: String): Profile? = links[profileId]?.profile

    fun isConnected(profileId: String): Boolean = connectionFor(profileId) != null

    /**
     * A reused link gets the new profile so its next open uses it; the open runs outside the
     * registry mutex, and its exception reaches the caller.
     */
    suspend fun connect(profile: Profile, keepaliveSeconds: Int = DEFAULT_KEEPALIVE) {
        this.keepaliveSeconds = keepaliveSeconds
        val link = registryMutex.withLock {
            val existing = links[profile.id]
            if (existing != null) {
                existing.profile = profile
                existing
            } else {
                val created = ServerLink(profile)
                links[profile.id] = created
                created
            }
        }
        link.connect()
    }

    fun setKeepalive(seconds: Int) {
        keepaliveSeconds = seconds
    }

    suspend fun disconnect(profileId: String) {
        // Removing the link first makes later loss reports for this id return early instead of
        // starting a reconnect.
        val link = registryMutex.withLock { links.remove(profileId) } ?: return
        link.close()
        _status.update { it.without(profileId) }
    }

    suspend fun disconnectAll() {
        val closing = registryMutex.withLock {
            val all = links.values.toList()
            links.clear()
            all
        }
        closing.forEach { it.close() }
        // Resets the whole status at once rather than removing each profile's entry.
        _status.value = ConnectionStatus.Idle
    }

    /**
     * Unknown ids are ignored, and onLost itself ignores reports while a reconnect loop is active.
     */
    fun onConnectionLost(profileId: String, reason: String) {
        val link = links[profileId] ?: return
        link.onLost(reason)
    }

    /**
     * The SSH channel ended. Reconnect only when the connection itself is
     * gone and the current state calls for it.
     */
    fun reportChannelClosed(profileId: String, reason: String) {
        val link = links[profileId] ?: return
        val alive = link.connection?.isConnected == true
        // Passes the liveness flag and this profile's published state; only a true result starts
        // reconnection.
        if (ConnectionHealth.shouldReconnect(alive, _status.value.stateFor(profileId))) {
            link.onLost(reason)
        }
    }

    /**
     * One link per profile: an open connection plus the watchdog and
     * reconnect jobs that keep it alive.
     */
    private inner class ServerLink(profile: Profile) {
        @Volatile var profile = profile
        @Volatile var connection: SshConnection? = null
            private set
        /**
         * Serialises open between connect and the reconnect loop.
         */
        private val mutex = Mutex()
        private var watchdogJob: Job? = null
        private var reconnectJob: Job? = null

        /**
         * Read from the shared status on each use, so it always reflects the latest publish for
         * the current profile id.
         */
        private val currentState get() = _status.value.stateFor(profile.id)

        private fun publish(state: ConnectionState) {
            _status.update { it.with(profile.id, state) }
        }

        suspend fun connect() {
            mutex.withLock {
                // Cancelling a running loop first stops it from opening a second connection
                // alongside this one.
                reconnectJob?.cancelAndJoin()
                reconnectJob = null
                open(reconnected = false)
            }
        }

        suspend fun close() {
            AppLog.d("ssh") { "disconnect requested (profile=${profile.name})" }
            // Jobs are cancelled before taking the mutex because the reconnect loop holds that
            // mutex while it opens.
            reconnectJob?.cancelAndJoin()
            reconnectJob = null
            watchdogJob?.cancelAndJoin()
            watchdogJob = null
            mutex.withLock {
                connection?.disconnect()
                connection = null
            }
        }

        fun onLost(reason: String) {
            // Stops repeated loss reports from starting a second loop.
            if (reconnectJob?.isActive == true) return
            AppLog.w("ssh") { "connection to ${profile.name} lost: $reason" }
            // Stops the old watchdog so it cannot report the same loss again during reconnection.
            watchdogJob?.cancel()
            _events.tryEmit(Event.Lost(profile.id, reason))
            // Launched in the manager scope, so onLost returns at once.
            reconnectJob = scope.launch { reconnectLoop() }
        }

        /**
         * One attempt: build a connection, publish its state, emit a
         * Connected event. Throws when the connection attempt fails.
         */
        private suspend fun open(reconnected: Boolean) {
            // Snapshot so one attempt uses a single profile even if connect swaps it mid-attempt.
            val target = profile
            AppLog.d("ssh") { "opening ${target.target} (reconnect=$reconnected, keepalive=${keepaliveSeconds}s)" }
            publish(ConnectionState.Connecting)
            connection?.disconnect()
            connection = null
            val connection = try {
                val credentials = credentialsProvider(target)
                val knownHosts = knownHostsProvider()
                SshConnection.connect(target, credentials, knownHosts, keepaliveSeconds)
            } catch (e: Exception) {
                // Reconnect attempts publish nothing here because the loop publishes its own
                // states. Otherwise a Changed host key maps to HostKeyBlocked with the stored and
                // presented keys, any other host key error maps to Disconnected, and any other
                // exception maps to Failed with its message or class name.
                if (!reconnected) {
                    val failure = if (e is HostKeyException && e.decision is HostKeyDecision.Changed) {
                        ConnectionState.HostKeyBlocked(e.decision.stored, e.decision.presented)
                    } else if (e !is HostKeyException) {
                        ConnectionState.Failed(e.message ?: e.javaClass.simpleName)
                    } else {
                        ConnectionState.Disconnected
                    }
                    publish(failure)
                }
                throw e
            }
            // Stored before probing and publishing so connectionFor and the watchdog already see
            // it.
            this.connection = connection
            val tmuxAvailable = if (target.useTmux) probeTmux(connection) else false
            AppLog.d("ssh") { "connected to ${target.name}, tmux=${if (tmuxAvailable) "yes" else "no"}" }
            publish(ConnectionState.Connected(System.currentTimeMillis(), tmuxAvailable))
            // Started after Connected is published because the watchdog decides from currentState.
            startWatchdog()
            // Unlike tryEmit in onLost, emit suspends while the event buffer is full.
            _events.emit(Event.Connected(target.id, reconnected, tmuxAvailable))
        }

        // Polls the connection and hands a dead session over to onLost.
        private fun startWatchdog() {
            watchdogJob?.cancel()
            watchdogJob = scope.launch {
                while (isActive) {
                    delay(ConnectionHealth.WATCHDOG_INTERVAL_MS)
                    if (ConnectionHealth.shouldReconnect(connection?.isConnected == true, currentState)) {
                        onLost("ssh session is gone")
                        // The watchdog ends here; a successful reconnect starts a new one through
                        // open.
                        return@launch
                    }
                }
            }
        }

        /** Backoff, then reconnect; loops until a connect succeeds or a host key problem stops it. */
        private suspend fun reconnectLoop() {
            var attempt = 0
            while (scope.isActive) {
                attempt++
                val delayMs = reconnectPolicy.delayMillisFor(attempt)
                AppLog.d("ssh") { "reconnect to ${profile.name}, attempt $attempt in ${delayMs}ms" }
                publish(ConnectionState.Reconnecting(attempt, delayMs))
                delay(delayMs)
                // open runs under the link mutex so it cannot overlap connect.
                val result = runCatching { mutex.withLock { open(reconnected = true) } }
                if (result.isSuccess) return
                val error = result.exceptionOrNull()
                AppLog.w("ssh") { "reconnect attempt $attempt failed: ${error?.javaClass?.simpleName}: ${error?.message}" }
                // Any other failure loops to the next attempt with a higher count; only host key
                // errors stop the loop.
                if (error is HostKeyException) {
                    val decision = error.decision
                    publish(
                        if (decision is HostKeyDecision.Changed) {
                            ConnectionState.HostKeyBlocked(decision.stored, decision.presented)
                        } else {
                            ConnectionState.Failed(error.message ?: "host key")
                        }
                    )
                    AppLog.e("ssh", error) { "giving up after $attempt attempts: host key" }
                    _events.emit(Event.GaveUp(profile.id, attempt))
                    return
                }
            }
        }
    }

    /**
     * True only when the remote exec confirmed `tmux` is installed; false on
     * any failure.
     */
    private suspend fun probeTmux(connection: SshConnection): Boolean {
        return try {
            // The shell prints yes or no, and probeSaysAvailable interprets that output.
            TmuxSession.probeSaysAvailable(
                connection.exec("command -v tmux >/dev/null 2>&1 && echo yes || echo no").stdout
            )
        } catch (_: Throwable) {
            false
        }
    }

    companion object {
        /**
         * Keepalive interval in seconds.
         */
        const val DEFAULT_KEEPALIVE = 45
    }
}
