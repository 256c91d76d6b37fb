package pro.zalvidor.claudectl.core

import android.util.Log
import pro.zalvidor.claudectl.BuildConfig

/**
 * Logging facade.
 *
 * All app logging goes through [d]/[w]/[e], which log nothing unless [enabled]
 * (debug builds). Messages are supplied lazily, so they are not built when logging is off.
 *
 * Every line passes through [sanitize], which replaces any message containing an
 * SSH private-key marker with a fixed placeholder.
 */
object AppLog {

    /** See class doc. `false` disables [d], [w] and [e]. */
    val enabled: Boolean = BuildConfig.DEBUG

    /**
     * Area labels, written in brackets before each message, e.g. "[ssh] ...".
     */
    const val AGENT = "agent"
    const val SSH = "ssh"
    const val VAULT = "vault"
    const val FILES = "files"
    const val SERVICE = "svc"
    const val SCREEN = "screen"

    const val TAG = "ClaudeCtl"

    /** Debug-level diagnostic line; only emitted when [enabled]. */
    fun d(area: String, message: () -> String) {
        // message() runs only inside the enabled check, so release builds never build the string.
        if (enabled) Log.d(TAG, line(area, message()))
    }

    /** Warning; only emitted when [enabled]. */
    fun w(area: String, message: () -> String) {
        if (enabled) Log.w(TAG, line(area, message()))
    }

    /** Error with an optional throwable; only emitted when [enabled]. */
    fun e(area: String, error: Throwable? = null, message: () -> String) {
        if (enabled) Log.e(TAG, line(area, message()), error)
    }

    const val REDACTED = "<redacted: key material>"
    /**
     * Plain case-sensitive substring checks. A match replaces the whole message, not just the key
     * text, so no part of the key reaches the log.
     */
    private val SENSITIVE = listOf("PRIVATE KEY", "PuTTY-User-Key-File", "BEGIN OPENSSH")

    private fun line(area: String, message: String): String =
        "[$area] ${sanitize(message)}"

    /** Redacts the whole message if it contains any known SSH private-key marker. */
    fun sanitize(message: String): String =
        if (SENSITIVE.any { it in message }) REDACTED else message
}
