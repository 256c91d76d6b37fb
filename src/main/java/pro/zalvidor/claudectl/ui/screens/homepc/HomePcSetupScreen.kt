/*
 * Renders a scrollable setup guide whose content comes from HomePcSetup. The local scenario state
 * decides which steps HomePcSetup.steps returns. Each step's string key is turned into title and
 * body resources by the private lookup functions at the end. Commands appear as tappable rows that
 * put the command text on the clipboard and confirm through viewModel.flash. A card built from the
 * homepc_wol strings closes the list for every scenario.
 */
package pro.zalvidor.claudectl.ui.screens.homepc

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.homepc.HomePcSetup
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.common.NocturneCard
import pro.zalvidor.claudectl.ui.common.SegmentedRow
import pro.zalvidor.claudectl.ui.theme.MonoText
import pro.zalvidor.claudectl.ui.theme.extendedColors

/**
 * Guided checklist for reaching a home PC over SSH. The scenario picker
 * switches which steps are shown; tapping a command copies it to the
 * clipboard.
 */
@Composable
fun HomePcSetupScreen(viewModel: AppViewModel) {
    // The scenario is held only in remembered composition state, not in the view model. It starts
    // at TAILSCALE whenever the screen enters composition, and it is lost when the screen leaves
    // composition or the activity is recreated.
    var scenario by remember { mutableStateOf(HomePcSetup.Scenario.TAILSCALE) }
    val clipboard = LocalClipboardManager.current
    // The confirmation text is resolved here because stringResource is composable. It cannot be
    // called inside the clickable lambda, which runs outside composition.
    val copied = stringResource(R.string.homepc_copied)

    // verticalScroll is applied before padding, so the padding sits inside the scrolled content
    // and scrolls along with the cards.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(R.string.homepc_intro),
            style = MaterialTheme.typography.bodyMedium,
            color = extendedColors.muted,
        )

        // The row receives every Scenario entry. Picking one reassigns scenario, which recomposes
        // the screen and queries HomePcSetup.steps again for the new choice.
        SegmentedRow(
            options = HomePcSetup.Scenario.entries,
            selected = scenario,
            label = { s -> stringResource(scenarioLabel(s)) },
            onSelect = { scenario = it },
        )
        // Only the DDNS hint is tinted with the danger colour; the other scenarios use the muted
        // colour.
        Text(
            stringResource(scenarioHint(scenario)),
            style = MaterialTheme.typography.bodySmall,
            color = if (scenario == HomePcSetup.Scenario.DDNS) {
                extendedColors.danger
            } else {
                extendedColors.muted
            },
        )

        // Numbers come from the index in the list for the current scenario, so they restart at 1
        // for each scenario. A step's third position shows as "3." whatever its key.
        HomePcSetup.steps(scenario).forEachIndexed { index, step ->
            NocturneCard {
                Text(
                    "${index + 1}. ${stringResource(stepTitle(step.key))}",
                    style = MaterialTheme.typography.titleSmall,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    stringResource(stepBody(step.key)),
                    style = MaterialTheme.typography.bodySmall,
                    color = extendedColors.muted,
                )
                // A step with an empty command list shows only its title and body, with no rows
                // and no extra spacing.
                step.commands.forEach { command ->
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(MaterialTheme.shapes.small)
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .clickable {
                                // The whole row is clickable, so tapping either the text or the
                                // icon copies the raw command string, without the step number.
                                clipboard.setText(AnnotatedString(command))
                                // Each tap calls flash with the same pre-resolved text, so
                                // repeated taps repeat the same confirmation.
                                viewModel.flash(copied)
                            }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // weight(1f) lets the command fill the width left over by the fixed 8dp
                        // spacer and 16dp icon, so long commands wrap instead of pushing the icon
                        // off screen. With Alignment.Top, the icon stays level with the first
                        // line.
                        Text(
                            command,
                            style = MonoText.small,
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(8.dp))
                        Icon(
                            Icons.Filled.ContentCopy,
                            contentDescription = stringResource(R.string.homepc_copy),
                            modifier = Modifier.size(16.dp),
                            tint = extendedColors.faint,
                        )
                    }
                }
            }
        }

        // This card is outside the steps loop, so it is unnumbered and appears unchanged for every
        // scenario.
        NocturneCard {
            Text(
                stringResource(R.string.homepc_wol_title),
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.homepc_wol_body),
                style = MaterialTheme.typography.bodySmall,
                color = extendedColors.muted,
            )
        }

        // Adds 16dp below the last card on top of the column's 12dp bottom padding.
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * The when has no else branch, so adding a Scenario entry stops compilation until this,
 * scenarioHint and the colour choice above are updated.
 */
private fun scenarioLabel(scenario: HomePcSetup.Scenario): Int = when (scenario) {
    HomePcSetup.Scenario.TAILSCALE -> R.string.homepc_scenario_tailscale
    HomePcSetup.Scenario.DDNS -> R.string.homepc_scenario_ddns
    HomePcSetup.Scenario.VPS -> R.string.homepc_scenario_vps
}

private fun scenarioHint(scenario: HomePcSetup.Scenario): Int = when (scenario) {
    HomePcSetup.Scenario.TAILSCALE -> R.string.homepc_scenario_tailscale_hint
    HomePcSetup.Scenario.DDNS -> R.string.homepc_scenario_ddns_hint
    HomePcSetup.Scenario.VPS -> R.string.homepc_scenario_vps_hint
}

/**
 * Any key not listed falls back to the ssh_server title. A new step key added to HomePcSetup
 * without an entry here would show the wrong text rather than fail.
 */
private fun stepTitle(key: String): Int = when (key) {
    "ssh_server" -> R.string.homepc_step_ssh_server
    "tailscale" -> R.string.homepc_step_tailscale
    "phone_tailscale" -> R.string.homepc_step_phone_tailscale
    "ddns_router" -> R.string.homepc_step_ddns_router
    "ddns_harden" -> R.string.homepc_step_ddns_harden
    "vps_tunnel" -> R.string.homepc_step_vps_tunnel
    "keys_only" -> R.string.homepc_step_keys_only
    "tailnet_only" -> R.string.homepc_step_tailnet_only
    "no_sleep" -> R.string.homepc_step_no_sleep
    "claude_code" -> R.string.homepc_step_claude_code
    else -> R.string.homepc_step_ssh_server
}

/**
 * Uses the same keys and the same ssh_server fallback as stepTitle. Both functions must change
 * together, or a step can pair one title with another step's body.
 */
private fun stepBody(key: String): Int = when (key) {
    "ssh_server" -> R.string.homepc_step_ssh_server_body
    "tailscale" -> R.string.homepc_step_tailscale_body
    "phone_tailscale" -> R.string.homepc_step_phone_tailscale_body
    "ddns_router" -> R.string.homepc_step_ddns_router_body
    "ddns_harden" -> R.string.homepc_step_ddns_harden_body
    "vps_tunnel" -> R.string.homepc_step_vps_tunnel_body
    "keys_only" -> R.string.homepc_step_keys_only_body
    "tailnet_only" -> R.string.homepc_step_tailnet_only_body
    "no_sleep" -> R.string.homepc_step_no_sleep_body
    "claude_code" -> R.string.homepc_step_claude_code_body
    else -> R.string.homepc_step_ssh_server_body
}
