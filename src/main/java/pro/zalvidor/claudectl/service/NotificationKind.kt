package pro.zalvidor.claudectl.service

import pro.zalvidor.claudectl.R

/**
 * Notification categories. Each maps to its own channel so the user can switch categories
 * on and off individually in the system settings.
 */
enum class NotificationKind(
    val channelId: String,
    val channelName: Int,
    val channelDescription: Int,
    val importance: Importance,
    val enabledByDefault: Boolean,
) {
    /** Foreground-service notification; not user-toggleable. */
    SERVICE("svc", R.string.chan_service, R.string.chan_service_desc, Importance.LOW, true),
    /**
     * The system keys channels by channelId, so renaming one creates a separate channel and leaves
     * the user's settings on the old one.
     */
    AGENT_FINISHED("agent_done", R.string.chan_agent_done, R.string.chan_agent_done_desc, Importance.DEFAULT, true),
    PERMISSION_REQUEST(
        "permission",
        R.string.chan_permission,
        R.string.chan_permission_desc,
        Importance.HIGH,
        true,
    ),
    ERROR("error", R.string.chan_error, R.string.chan_error_desc, Importance.DEFAULT, true),

    CONNECTION("connection", R.string.chan_connection, R.string.chan_connection_desc, Importance.DEFAULT, true),

    /** Disabled by default. */
    DOWNLOAD("download", R.string.chan_download, R.string.chan_download_desc, Importance.LOW, false),
    ;

    /**
     * Derived from identity, not from enabledByDefault: SERVICE is on by default yet cannot be
     * switched off.
     */
    val userToggleable: Boolean get() = this != SERVICE

    enum class Importance { LOW, DEFAULT, HIGH }

    companion object {
        /** Categories that are enabled by default. */
        fun defaultsEnabled(): Set<NotificationKind> = entries.filter { it.enabledByDefault }.toSet()
    }
}
