package pro.zalvidor.claudectl.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import pro.zalvidor.claudectl.ClaudeCtlApp
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.agent.Agent
import pro.zalvidor.claudectl.agent.AgentManager
import pro.zalvidor.claudectl.agent.AgentStatus
import pro.zalvidor.claudectl.core.AppLog
import pro.zalvidor.claudectl.di.AppContainer
import pro.zalvidor.claudectl.ssh.ConnectionState
import pro.zalvidor.claudectl.ssh.SshConnectionManager

/**
 * The foreground service that keeps the SSH connections and the agents alive while the app is
 * away, and posts the notifications for agent and connection events.
 *
 * The agent count comes from [AgentManager.agents], the connection state from
 * [SshConnectionManager], and the event notifications from [AgentManager.events] /
 * [SshConnectionManager.events], all taken from the [AppContainer] singleton.
 */
class SshForegroundService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var container: AppContainer

    private var collectors: Job? = null

    /**
     * Has the agent list ever been non-empty. Until then the service is immune to the idle rule.
     */
    private var everHadAgents = false

    /**
     * Is the activity on the screen right now. While it is, the idle rule stays out of it.
     */
    private var appInForeground = true

    /**
     * Set once the idle stop has been launched, so that it is launched only once.
     */
    private var stopping = false

    override fun onCreate() {
        super.onCreate()
        container = (application as ClaudeCtlApp).container
        container.notifier.createChannels()
        running = true
        AppLog.d("svc") { "foreground service created" }
        // A service started with startForegroundService must call startForeground soon, so this
        // runs in onCreate, before any collector has read the agent list.
        startForegroundWithStatus()
        collectors = scope.launch { observe() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent means the system restarted the service (START_STICKY); without a usable
        // connection there is nothing left to keep alive.
        if (intent == null && !container.connectionManager.status.value.anyUsable) {
            AppLog.d("svc") { "restarted without a connection; stopping" }
            stopSelf()
            return START_NOT_STICKY
        }
        when (intent?.action) {
            // Agents are stopped before the connections are dropped, and stopSelf waits for both.
            ACTION_DISCONNECT -> scope.launch {
                container.agentManager.stopAll()
                container.connectionManager.disconnectAll()
                stopSelf()
            }
            ACTION_FOREGROUND -> {
                appInForeground = true
                container.connectionManager.setKeepalive(
                    container.settingsRepository.settings.value.keepaliveForegroundSeconds,
                )
            }
            ACTION_BACKGROUND -> {
                appInForeground = false
                container.connectionManager.setKeepalive(
                    container.settingsRepository.settings.value.keepaliveBackgroundSeconds,
                )
                // The agent list does not emit again when visibility changes, so if it is already
                // empty the idle check must run here too.
                stopIfIdle()
            }
            ACTION_ANSWER_PERMISSION -> {
                // A permission prompt answered from the notification shade: the banner is
                // withdrawn and the answer goes to the agent.
                val agentId = intent.getStringExtra(ServiceActionReceiver.EXTRA_AGENT_ID)
                // A missing extra counts as a refusal.
                val allow = intent.getBooleanExtra(ServiceActionReceiver.EXTRA_ALLOW, false)
                // Without an agent id the answer is dropped.
                if (agentId != null) scope.launch {
                    AppLog.d("svc") { "permission answered from the shade: allow=$allow" }
                    // The banner is withdrawn before the answer is sent.
                    container.notifier.cancel(NotificationKind.PERMISSION_REQUEST, agentId)
                    container.agentManager.answerPermission(agentId, allow)
                }
            }
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cleared first, so notifyAppForeground sends nothing to a dying instance.
        running = false
        AppLog.d("svc") { "foreground service destroyed" }
        // Withdraw the agents' notifications, keeping only the service one.
        container.notifier.cancelAllButService(container.agentManager.agents.value.map { it.id })
        collectors?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Subscriptions to the connection and agent event streams and to the agent list; they run in
     * the service scope and are cancelled with it.
     */
    private suspend fun observe() {
        val connectionManager = container.connectionManager
        val agentManager = container.agentManager
        val notifier = container.notifier

        // These children run beside the agent-list collection below, which suspends observe for
        // the life of the scope.
        scope.launch {
            connectionManager.events.collect { event ->
                when (event) {
                    is SshConnectionManager.Event.Connected -> if (event.reconnected) {
                        agentManager.reattachAll(event.profileId)
                        notifier.notifyConnectionRestored(
                            agentManager.agents.value.count { it.profileId == event.profileId },
                        )
                    } else {
                        // a fresh connection withdraws a leftover connection banner
                        notifier.cancel(NotificationKind.CONNECTION, null)
                    }
                    // the status line shows the reconnect
                    is SshConnectionManager.Event.Lost -> Unit
                    // retries exhausted: tell the user
                    is SshConnectionManager.Event.GaveUp ->
                        notifier.notifyConnectionLost(connectionManager.profileById(event.profileId)?.name.orEmpty(), event.attempts)
                }
                // This runs after every event, Lost included, so the status line follows the
                // reconnect.
                updateStatusNotification()
            }
        }

        scope.launch {
            agentManager.events.collect { signal ->
                when (signal) {
                    // with notifyOnlyWhenAsking on, only a finish that asks a question notifies
                    is AgentManager.Signal.Finished -> {
                        // The setting is read on each event, so a change applies to the next
                        // finish.
                        val quiet = container.settingsRepository.settings.value.notifyOnlyWhenAsking
                        if (!signal.asking && quiet) {
                            AppLog.d("svc") { "\"${signal.agent.name}\" went idle without a question \u2014 no notification" }
                        } else {
                            notifier.notifyFinished(signal.agent)
                        }
                    }
                    is AgentManager.Signal.Failed -> notifier.notifyError(signal.agent, signal.reason)
                    is AgentManager.Signal.StatusChanged,
                    is AgentManager.Signal.SessionsLost,
                    -> Unit
                    is AgentManager.Signal.PermissionRequested -> notifier.notifyPermission(
                        signal.agent,
                        // As the manager holds it now: the app may have marked it stop-listed since.
                        (agentManager.agentById(signal.agent.id) ?: signal.agent).pendingPermission?.blockedByPattern,
                    )
                }
            }
        }

        // the aggregate connection state can change without any agent changing
        scope.launch { connectionManager.status.collectLatest { updateStatusNotification() } }

        // the status is painted first, then the banners of removed agents are withdrawn
        var known = emptyMap<String, Agent>()
        agentManager.agents.collectLatest { list ->
            updateStatusNotification()
            // known is replaced only after the comparison, so removed agents are found against the
            // previous list. On the first emission it is empty and nothing is withdrawn.
            withdrawStale(known, list)
            known = list.associateBy { it.id }
            // An empty list before the first agent never stops the service. After one has
            // appeared, every empty list asks for the idle check.
            if (list.isNotEmpty()) everHadAgents = true else stopIfIdle()
        }
    }

    /**
     * Once there has been an agent, the app is away, no agent is left and the setting allows
     * it: disconnect everything and stop the service.
     */
    private fun stopIfIdle() {
        if (!everHadAgents || appInForeground || stopping) return
        // The current value is read instead of the emitted list, since this is also called from
        // onStartCommand.
        if (container.agentManager.agents.value.isNotEmpty()) return
        if (!container.settingsRepository.settings.value.stopServiceWhenIdle) return
        // This is never reset, so an instance stops itself at most once.
        stopping = true
        AppLog.d("svc") { "no agents left and the app is away; stopping" }
        scope.launch {
            container.connectionManager.disconnectAll()
            stopSelf()
        }
    }

    /**
     * Withdraws the notifications that no longer match an agent between [previous] and
     * [current].
     */
    private fun withdrawStale(previous: Map<String, Agent>, current: List<Agent>) {
        val notifier = container.notifier
        NotificationHygiene.stale(previous, current)
            .forEach { notifier.cancel(it.kind, it.agentId) }
    }

    private fun startForegroundWithStatus() {
        val notifier = container.notifier
        // The count is 0 because no agent list has been read yet. The first collected list
        // repaints it.
        val notification = notifier.serviceNotification(
            0,
            connectedServerNames(),
            container.settingsRepository.settings.value.keepaliveBackgroundSeconds,
            null,
        )
        // started as a dataSync foreground service
        ServiceCompat.startForeground(
            this,
            AgentNotifier.SERVICE_NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
    }

    /**
     * Repaints the service notification with the agent count, the connected servers and the
     * connection state.
     */
    private fun updateStatusNotification() {
        val agents = container.agentManager.agents.value
        val status = container.connectionManager.status.value
        // Among the reconnecting profiles the lowest attempt is shown. With attempts 2 and 5, the
        // text carries 2.
        val reconnecting = status.states.values
            .filterIsInstance<ConnectionState.Reconnecting>()
            .minByOrNull { it.attempt }
        // One usable connection is enough to show no connection text, even while other profiles
        // are reconnecting.
        val connectionText = when {
            reconnecting != null && !status.anyUsable ->
                getString(R.string.notif_service_reconnecting, reconnecting.attempt)
            !status.anyUsable -> getString(R.string.notif_service_disconnected)
            else -> null
        }
        // Agents in ERROR are left out of the count. Three agents with one failed show 2.
        val notification = container.notifier.serviceNotification(
            agents.count { it.status != AgentStatus.ERROR },
            connectedServerNames(),
            container.settingsRepository.settings.value.keepaliveBackgroundSeconds,
            connectionText,
        )
        if (container.notifier.hasPermission()) {
            // The id is the one passed to startForeground, so this replaces the foreground
            // notification instead of posting a second one. Without the notification permission
            // the repaint is skipped, and the last shown text stays.
            NotificationManagerCompat.from(this).notify(AgentNotifier.SERVICE_NOTIFICATION_ID, notification)
        }
    }

    /** Names of the connected profiles whose connection is usable. */
    private fun connectedServerNames(): String {
        // A profile that is connected but not usable, such as one reconnecting, is left out. With
        // none usable, the result is an empty string.
        val usable = container.connectionManager.status.value.usableIds
        return container.connectionManager.getConnectedProfiles()
            .filter { it.id in usable }
            .joinToString(", ") { it.name }
    }

    companion object {
        const val ACTION_DISCONNECT = "pro.zalvidor.claudectl.DISCONNECT"
        const val ACTION_FOREGROUND = "pro.zalvidor.claudectl.APP_FOREGROUND"
        const val ACTION_BACKGROUND = "pro.zalvidor.claudectl.APP_BACKGROUND"

        /** A permission prompt answered from the shade. */
        const val ACTION_ANSWER_PERMISSION = "pro.zalvidor.claudectl.ANSWER_PERMISSION"

        /** Is the service alive at all; visibility changes are only sent while it is. */
        @Volatile
        private var running: Boolean = false

        /** Start the service. */
        fun start(context: Context) {
            val intent = Intent(context, SshForegroundService::class.java)
            ContextCompat.startForegroundService(context, intent)
        }

        /** Stop the service. */
        fun stop(context: Context) {
            context.stopService(Intent(context, SshForegroundService::class.java))
        }

        /**
         * Tells a running service whether the app is visible, so that the keep-alive interval
         * follows the app's visibility.
         */
        fun notifyAppForeground(context: Context, foreground: Boolean) {
            // startService would create the service if it were not running, so without this check
            // a visibility change would start it.
            if (!running) return
            val intent = Intent(context, SshForegroundService::class.java).setAction(
                if (foreground) ACTION_FOREGROUND else ACTION_BACKGROUND,
            )
            // a failure to deliver the intent is ignored
            runCatching { context.startService(intent) }
        }
    }
}
