package pro.zalvidor.claudectl.ui.dialogs

import androidx.compose.runtime.State
import pro.zalvidor.claudectl.agent.Agent

// Reads the current agent list out of its state holder for the auto-approve sheet.
private fun autoApproveSheetAgents(agentsDelegate: State<List<Agent>>): List<Agent> = agentsDelegate.value
