/*
 * Builds and posts the app's Android notifications for agent events, connection changes and
 * finished downloads, with one channel per NotificationKind. createChannels registers those
 * channels; every notifyX method then goes through post, which drops the notification when its
 * kind is disabled or POST_NOTIFICATIONS is not granted, groups it by agent, and posts it under an
 * id from notificationId. The cancel methods rebuild the same ids to remove what post created.
 * serviceNotification skips post and the permission check, and only returns a Notification for the
 * caller to post.
 */
package pro.zalvidor.claudectl.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlin.math.abs
import pro.zalvidor.claudectl.MainActivity
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.agent.Agent

/**
 * Thin wrapper around [NotificationManagerCompat] that knows the app's channel and id scheme.
 * Posts nothing and returns quietly when a kind is disabled or permission is missing.
 *
 * Which notification kinds get posted is the caller's decision ([isKindEnabled]).
 */
class AgentNotifier(
    private val context: Context,
    private val isKindEnabled: (NotificationKind) -> Boolean,
    private val appLockEnabled: () -> Boolean = { false },
) {
    // The compat manager posts and cancels every notification; createChannels fetches the
    // framework NotificationManager separately.
    private val manager = NotificationManagerCompat.from(context)

    fun createChannels() {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // One channel per kind, keyed by kind.channelId with its localized name and description;
        // only SERVICE has its badge turned off.
        for (kind in NotificationKind.entries) {
            val importance = when (kind.importance) {
                NotificationKind.Importance.LOW -> NotificationManager.IMPORTANCE_LOW
                NotificationKind.Importance.DEFAULT -> NotificationManager.IMPORTANCE_DEFAULT
                NotificationKind.Importance.HIGH -> NotificationManager.IMPORTANCE_HIGH
            }
            val channel = NotificationChannel(kind.channelId, context.getString(kind.channelName), importance)
            channel.description = context.getString(kind.channelDescription)
            channel.setShowBadge(kind != NotificationKind.SERVICE)
            manager.createNotificationChannel(channel)
        }
    }

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    // ---- foreground service notification (no permission gate) ----

    fun serviceNotification(
        agentCount: Int,
        profileName: String,
        keepaliveSeconds: Int,
        connectionText: String?,
    ): Notification {
        // A non-null connectionText replaces the count title. The singular string is chosen only
        // for exactly 1, so 0 and 2 both use the plural one.
        val title = connectionText ?: if (agentCount == 1) {
            context.getString(R.string.notif_service_title_one, agentCount)
        } else {
            context.getString(R.string.notif_service_title, agentCount)
        }
        // Ongoing and silent so the foreground notification can't be swiped away and makes no
        // sound. It never passes through post, so it is built even when notifications are
        // disabled.
        return builder(NotificationKind.SERVICE)
            .setContentTitle(title)
            .setContentText(context.getString(R.string.notif_service_text, profileName, keepaliveSeconds))
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(openApp())
            .addAction(0, context.getString(R.string.action_disconnect), ServiceActionReceiver.disconnectIntent(context))
            .build()
    }

    // ---- per-agent transition notifications ----

    fun notifyFinished(agent: Agent) {
        post(NotificationKind.AGENT_FINISHED, agent) {
            it.setContentTitle(context.getString(R.string.notif_done_title, agent.name))
            it.setContentText(context.getString(R.string.notif_done_text, agent.path))
            it.setSubText(context.getString(R.string.notif_channel_agent_done_label, agent.name))
            it.setContentIntent(openAgent(agent.id))
        }
    }

    /**
     * [pattern] is shown in the title when given; otherwise the pending permission's argument,
     * or the agent's name.
     */
    fun notifyPermission(agent: Agent, pattern: String?) {
        post(NotificationKind.PERMISSION_REQUEST, agent) {
            // With pattern "git push" the title uses "git push". With no pattern it uses the
            // pending permission's argument, or the agent's name when there is none.
            val subject = pattern ?: agent.pendingPermission?.argument
            if (pattern != null) {
                it.setContentTitle(context.getString(R.string.notif_perm_title, subject))
            } else {
                it.setContentTitle(
                    if (subject != null) context.getString(R.string.notif_perm_title, subject)
                    else context.getString(R.string.notif_perm_title, agent.name),
                )
            }
            it.setContentText(context.getString(R.string.notif_perm_text, agent.path))
            it.setSubText(context.getString(R.string.notif_channel_permission_label, agent.name))
            it.setPriority(NotificationCompat.PRIORITY_HIGH)
            it.setCategory(NotificationCompat.CATEGORY_CALL)
            it.setContentIntent(openAgent(agent.id))
            // True on Android 12 and later. It is passed with whether a pattern was given and
            // whether app lock is on, and PermissionNotificationActions.of decides which actions
            // the notification gets.
            val canAuthenticate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            for (action in PermissionNotificationActions.of(pattern != null, appLockEnabled(), canAuthenticate)) {
                it.addAction(permissionAction(agent.id, action))
            }
        }
    }

    /**
     * Allowing from the shade requires unlocking when
     * [PermissionNotificationActions.allowRequiresUnlock] says so; denying never does.
     */
    private fun permissionAction(agentId: String, action: PermissionAction): NotificationCompat.Action {
        // Each action sends answerIntent with allow true or false. Only the allow button can be
        // marked as requiring the device to be unlocked.
        val allow = action == PermissionAction.ALLOW
        val label = context.getString(if (allow) R.string.perm_allow_once else R.string.perm_deny)
        return NotificationCompat.Action.Builder(
            0,
            label,
            ServiceActionReceiver.answerIntent(context, agentId, allow),
        ).setAuthenticationRequired(
            allow && PermissionNotificationActions.allowRequiresUnlock(appLockEnabled()),
        ).build()
    }

    fun notifyError(agent: Agent, reason: String) {
        post(NotificationKind.ERROR, agent) {
            it.setContentTitle(context.getString(R.string.notif_error_title, agent.name))
            it.setContentText(reason)
            it.setContentIntent(openAgent(agent.id))
        }
    }

    fun notifyConnectionLost(profileName: String, attempts: Int) {
        post(NotificationKind.CONNECTION, null) {
            it.setContentTitle(context.getString(R.string.notif_conn_lost_title))
            it.setContentText(context.getString(R.string.notif_conn_lost_text, profileName, attempts))
            it.setContentIntent(openApp())
        }
    }

    fun notifyConnectionRestored(agentCount: Int) {
        post(NotificationKind.CONNECTION, null) {
            it.setContentTitle(context.getString(R.string.notif_conn_restored_title, agentCount))
            it.setContentText(context.getString(R.string.notif_conn_restored_text))
            it.setTimeoutAfter(TRANSIENT_TIMEOUT_MS)
            it.setContentIntent(openApp())
        }
    }

    fun notifyDownloadFinished(fileName: String) {
        post(NotificationKind.DOWNLOAD, null) {
            it.setContentTitle(context.getString(R.string.notif_download_title))
            it.setContentText(fileName)
            it.setTimeoutAfter(TRANSIENT_TIMEOUT_MS)
        }
    }

    fun cancel(kind: NotificationKind, agentId: String?) {
        // The id is rebuilt from kind and agent exactly as post built it, so the agentId must
        // match the one that was posted, or null for agent-less kinds.
        manager.cancel(notificationId(kind, agentId))
    }

    /** Dismiss every non-service notification of an agent. */
    fun cancelForAgent(agentId: String) {
        // Every kind except SERVICE is cancelled under this agent's id, including kinds this agent
        // may never have posted; cancelling an absent id does nothing.
        NotificationKind.entries.filter { it != NotificationKind.SERVICE }
            .forEach { manager.cancel(notificationId(it, agentId)) }
    }

    /**
     * Cancel every agent-scoped notification for the given agents, plus the connection and
     * download notifications, without touching the foreground `SERVICE` notification.
     */
    fun cancelAllButService(agentIds: Collection<String>) {
        for (id in agentIds) cancelForAgent(id)
        // Connection and download notifications are posted with a null agent, so their ids are
        // cancelled separately with null.
        cancel(NotificationKind.CONNECTION, null)
        cancel(NotificationKind.DOWNLOAD, null)
    }

    /** Cancel every notification this app has posted. */
    fun cancelAll() = manager.cancelAll()

    // ---- plumbing ----

    private fun post(kind: NotificationKind, agent: Agent?, block: (NotificationCompat.Builder) -> Unit) {
        // Returns before building anything, so a disabled kind or a missing permission leaves
        // nothing pending to post later.
        if (!isKindEnabled(kind) || !hasPermission()) return
        // Only agent notifications get a group key, so one agent's notifications bundle together
        // in the shade.
        val builder = builder(kind).apply { agent?.let { setGroup(groupOf(it.id)) } }
        block(builder)
        // Posting again with the same kind and agent reuses the id and replaces the earlier
        // notification. setOnlyAlertOnce in builder keeps the update from sounding again.
        manager.notify(notificationId(kind, agent?.id), builder.build())
    }

    // Every kind except SERVICE auto-cancels when tapped.
    private fun builder(kind: NotificationKind): NotificationCompat.Builder =
        NotificationCompat.Builder(context, kind.channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.notification_accent))
            .setAutoCancel(kind != NotificationKind.SERVICE)
            .setOnlyAlertOnce(true)

    // Request code 0 and FLAG_UPDATE_CURRENT make every openApp call reuse one PendingIntent.
    private fun openApp(): PendingIntent = PendingIntent.getActivity(
        context,
        0,
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    // The agent id's hash is the request code, so each agent gets its own PendingIntent. Without
    // it, FLAG_UPDATE_CURRENT would overwrite the EXTRA_AGENT_ID of another agent's intent. Agents
    // whose hashes collide share one.
    private fun openAgent(agentId: String): PendingIntent = PendingIntent.getActivity(
        context,
        agentId.hashCode(),
        Intent(context, MainActivity::class.java)
            .setAction(ACTION_OPEN_AGENT)
            .putExtra(EXTRA_AGENT_ID, agentId)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    companion object {
        /** Intent action and extra that open an agent in [MainActivity]. */
        const val ACTION_OPEN_AGENT = "pro.zalvidor.claudectl.OPEN_AGENT"
        const val EXTRA_AGENT_ID = "agent_id"

        // Used by notificationId for SERVICE.
        const val SERVICE_NOTIFICATION_ID = 1

        /** Lifetime of informational notifications. */
        const val TRANSIENT_TIMEOUT_MS = 60_000L

        // Group key that post sets on every agent notification.
        fun groupOf(agentId: String) = "agent:$agentId"

        /** Stable id per kind and agent; the service notification has a fixed one. */
        fun notificationId(kind: NotificationKind, agentId: String?): Int {
            // SERVICE ignores agentId and always gets the fixed id.
            if (kind == NotificationKind.SERVICE) return SERVICE_NOTIFICATION_ID
            // A null agentId gives 0, so agent-less kinds get 100 + ordinal. For a hash of
            // 123456789, agent is 56789 and the id is 100 + 56789 × kind count + ordinal.
            // Multiplying by the kind count gives each agent its own block of ids, one per kind.
            // Agents whose hashes land on the same remainder share ids and replace each other's
            // notifications.
            val agent = abs(agentId?.hashCode() ?: 0) % 100_000
            return 100 + agent * NotificationKind.entries.size + kind.ordinal
        }
    }
}
