package pro.zalvidor.claudectl.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.UsageFormat
import pro.zalvidor.claudectl.ui.theme.extendedColors

// Usage sheet for one agent: context, rate windows and cost, or an
// empty-state text when no usage data is present. Shows nothing if the
// agent is no longer in the list.
@Composable
private fun UsageSheet(
    viewModel: AppViewModel,
    agentId: String,
) {
    val agents by viewModel.agents.collectAsStateWithLifecycle()
    // Leaves the sheet blank as soon as the agent drops out of the collected list, rather than
    // showing stale data.
    val agent = agents.firstOrNull { it.id == agentId } ?: return
    val usage = agent.usage
    // Read once per composition so every reset label and the "updated" line measure from the same
    // instant. It only moves forward when something triggers a recomposition.
    val now = System.currentTimeMillis()
    // The method references are remembered per view model, so the lambdas passed to the dialog
    // keep the same identity across recompositions.
    AlertDialog(
        onDismissRequest = remember(viewModel) { viewModel::dismissDialog },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = remember(viewModel) { viewModel::dismissDialog }) {
                Text(stringResource(R.string.action_close))
            }
        },
        title = { Text(stringResource(R.string.usage_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (usage == null || usage.isEmpty) {
                    Text(
                        stringResource(R.string.usage_empty),
                        color = extendedColors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // Context first.
                    val ctxPct = usage.remainingPercent
                    // The context row is skipped entirely when no remaining percentage is known,
                    // even if token counts exist.
                    if (ctxPct != null) {
                        // Becomes null if either the token count or the window is missing, so the
                        // row then shows the percentage without detail.
                        val tokens =
                            usage.contextTokens?.let { t ->
                                usage.contextWindow?.let { w ->
                                    stringResource(
                                        R.string.usage_context_tokens,
                                        UsageFormat.tokens(t),
                                        UsageFormat.tokens(w),
                                    )
                                }
                            }
                        UsageRow(
                            title = stringResource(R.string.usage_context),
                            value = stringResource(R.string.usage_context_left, ctxPct),
                            detail = tokens,
                            alarming = usage.isContextLow(),
                        )
                    }
                    // Each rate window appears only when its data is present, so the sheet can
                    // show either window, both or neither.
                    usage.fiveHour?.let { w ->
                        UsageRow(
                            title = stringResource(R.string.usage_five_hour),
                            value = stringResource(R.string.usage_used, w.usedPercent),
                            detail = resetLabel(w.resetsAtEpochSeconds, now),
                            alarming = w.isNearLimit(),
                        )
                    }
                    usage.sevenDay?.let { w ->
                        UsageRow(
                            title = stringResource(R.string.usage_seven_day),
                            value = stringResource(R.string.usage_used, w.usedPercent),
                            detail = resetLabel(w.resetsAtEpochSeconds, now),
                            alarming = w.isNearLimit(),
                        )
                    }
                    // Zero, negative or missing cost hides the row. The value is rounded to two
                    // places, so 3.456 shows as $3.46, and the decimal separator follows the
                    // default locale.
                    usage.costUsd?.takeIf { it > 0 }?.let { cost ->
                        UsageRow(
                            title = stringResource(R.string.usage_cost),
                            value = "\$%.2f".format(cost),
                            detail = null,
                            alarming = false,
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        stringResource(
                            R.string.usage_updated,
                            UsageFormat.minutesSince(usage.readAt, now),
                        ),
                        color = extendedColors.faint,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        },
    )
}
