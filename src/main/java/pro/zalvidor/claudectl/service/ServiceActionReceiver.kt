/*
 * Turns notification button broadcasts into SshForegroundService commands. The companion builds
 * PendingIntents that target this receiver, and onReceive passes on the agent id and allow flag,
 * or a disconnect, as a startService intent.
 */
package pro.zalvidor.claudectl.service

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives notification action taps and converts them into [SshForegroundService] commands.
 */
class ServiceActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Unknown actions fall through with no effect.
        when (intent.action) {
            ACTION_ANSWER -> {
                // An answer without an agent id is dropped. A missing allow extra is sent on as
                // false, which is a denial.
                val agentId = intent.getStringExtra(EXTRA_AGENT_ID) ?: return
                context.startService(
                    Intent(context, SshForegroundService::class.java)
                        .setAction(SshForegroundService.ACTION_ANSWER_PERMISSION)
                        .putExtra(EXTRA_AGENT_ID, agentId)
                        .putExtra(EXTRA_ALLOW, intent.getBooleanExtra(EXTRA_ALLOW, false)),
                )
            }
            ACTION_DISCONNECT ->
                context.startService(
                    Intent(context, SshForegroundService::class.java)
                        .setAction(SshForegroundService.ACTION_DISCONNECT),
                )
        }
    }

    companion object {
        const val ACTION_ANSWER = "example.claudectl.action.ANSWER_PERMISSION"
        const val ACTION_DISCONNECT = "example.claudectl.action.DISCONNECT"
        const val EXTRA_AGENT_ID = "agent_id"
        const val EXTRA_ALLOW = "allow"

        /**
         * FLAG_UPDATE_CURRENT replaces the extras on a matching PendingIntent, and FLAG_IMMUTABLE
         * stops the sender from changing them.
         */
        private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        fun disconnectIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, ServiceActionReceiver::class.java).setAction(ACTION_DISCONNECT),
            FLAGS,
        )

        /**
         * The two intents differ only in extras, so the request code from agentId plus allow keeps
         * ALLOW and DENY for one agent apart, as with "a1true" and "a1false".
         */
        fun answerIntent(context: Context, agentId: String, allow: Boolean): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                (agentId + allow).hashCode(),
                Intent(context, ServiceActionReceiver::class.java)
                    .setAction(ACTION_ANSWER)
                    .putExtra(EXTRA_AGENT_ID, agentId)
                    .putExtra(EXTRA_ALLOW, allow),
                FLAGS,
            )
    }
}
