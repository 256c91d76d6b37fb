package pro.zalvidor.claudectl.ui

import pro.zalvidor.claudectl.agent.Agent
import pro.zalvidor.claudectl.agent.SessionOffer
import pro.zalvidor.claudectl.core.AppLog
import pro.zalvidor.claudectl.domain.Workspace

/**
 * Starts a fresh agent when SessionOffer.decide offers nothing. Otherwise it asks which saved
 * session to resume.
 */
internal suspend fun resumeOrOfferSessions(
    model: AppViewModel,
    here: List<Agent>,
    workspace: Workspace,
    onStarted: (Agent) -> Unit,
    busyWith: String,
) {
    // startedAt is in milliseconds and Busy wants epoch seconds, so 5_250 becomes 5.
    val busy = here.map { SessionOffer.Busy(claudeSessionId = it.claudeSessionId, startedAtEpochSec = it.startedAt / 1000) }
    val saved = model.container.agentManager.sessionsIn(workspace.profileId, workspace.path)
    val decision = SessionOffer.decide(saved, busy)
    AppLog.d("agent") {
        // Only an Ask decision offers sessions, so StartFresh logs 0.
        val offered = if (decision is SessionOffer.Decision.Ask) decision.sessions.size else 0
        "\"${workspace.name}\" has ${saved.size} saved session(s), ${here.size} agent(s) already there, $offered offered"
    }
    when (decision) {
        is SessionOffer.Decision.StartFresh -> {
            model.dismissDialog()
            model.startAgent(workspace, onStarted = onStarted)
        }
        is SessionOffer.Decision.Ask ->
            model.showDialog(
                AppDialog.PickSession(
                    workspace = workspace,
                    fromShortcut = false,
                    sessions = decision.sessions,
                    excludeClaudeSessionId = busyWith,
                ),
            )
    }
}
