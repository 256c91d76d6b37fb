package pro.zalvidor.claudectl.agent

import pro.zalvidor.claudectl.autoapprove.GrantedSet

// ── Состояние Брифинга ──────────────────────

/**
 * Полное состояние брифинга: задание, план, текущая фаза, границы допуска,
 * Granted Set текущего прогона и накопленные данные телеметрии.
 */
data class BriefState(
    val agentId: String,
    val profileId: String,
    val workspaceId: String,
    val workspaceName: String,
    val brief: SessionBrief,
    val phase: BriefPhase,
    val granted: GrantedSet = GrantedSet(),
    val plan: BriefPlan? = null,
    val interpreter: PermissionHook.Interpreter? = null,
    val startedAt: Long,
    val executionStartedAt: Long? = null,
    // ── телеметрия прогона ─────────
    val eventsSeen: Int = 0,
    val allowed: Int = 0,
    val denied: Int = 0,
    val asked: Int = 0,
    val lastTool: HookEvent? = null,
    val stopMessage: String? = null,
    val lastStopAt: String? = null,
    val exhaustion: BriefBudget.Exhaustion? = null,
    val updatedAt: Long = System.currentTimeMillis(),
) {
    /** Доступен ли интерпретатор/гейт. */
    val gateAvailable: Boolean get() = interpreter != null
    /**
     * Activity comes from the phase alone, so a state with a stop message or exhaustion set still
     * counts as active while its phase does. Telemetry counters never change this.
     */
    val isActive: Boolean get() = phase.isActive()
    /** Минуты с начала исполнения (0, пока исполнение ещё не начато). */
    fun minutesSpent(now: Long): Int =
        executionStartedAt?.let { ((now - it) / 60_000L).toInt().coerceAtLeast(0) } ?: 0
}
