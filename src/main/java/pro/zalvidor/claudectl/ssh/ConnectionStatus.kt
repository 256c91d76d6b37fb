package pro.zalvidor.claudectl.ssh

/**
 * Immutable connection snapshot, holding one [ConnectionState] per profile id.
 */
data class ConnectionStatus(
    val states: Map<String, ConnectionState> = emptyMap(),
) {
    val usableIds: Set<String> get() = states.filterValues { it.isUsable }.keys
    val anyUsable: Boolean get() = states.values.any { it.isUsable }

    /** True while any profile has a transition in flight. */
    val anyPending: Boolean
        get() = states.values.any { it is ConnectionState.Connecting || it is ConnectionState.Reconnecting }

    /** [ConnectionState.Disconnected] unless a state is recorded for [profileId]. */
    fun stateFor(profileId: String): ConnectionState = states[profileId] ?: ConnectionState.Disconnected

    /**
     * True for any recorded state, including an explicitly stored Disconnected, unlike the
     * stateFor default.
     */
    infix fun belongsTo(profileId: String): Boolean = profileId in states

    /**
     * This replaces any earlier state for the id and returns a new snapshot; the receiver is
     * unchanged.
     */
    fun with(profileId: String, state: ConnectionState): ConnectionStatus = copy(states = states + (profileId to state))

    /**
     * Removing an id that has no recorded state returns an equal snapshot.
     */
    fun without(profileId: String): ConnectionStatus = copy(states = states - profileId)

    companion object {
        val Idle = ConnectionStatus()
    }
}
