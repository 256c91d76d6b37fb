package pro.zalvidor.claudectl.ui.screens.autoapprove

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.agent.Agent
import pro.zalvidor.claudectl.domain.Profile
import pro.zalvidor.claudectl.ui.common.Mono
import pro.zalvidor.claudectl.ui.common.NocturneCard
import pro.zalvidor.claudectl.ui.theme.extendedColors

/**
 * Declared on LazyItemScope, so it can only be emitted as an item inside a lazy list.
 */
@Composable
internal fun LazyItemScope.AutoApproveItem(
    onOpenAgents: () -> Unit,
    agent: Agent?,
    profile: Profile?
) {
    NocturneCard(
        modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No content description: the icon is decorative, and the title beside it carries the
            // meaning.
            Icon(
                imageVector = Icons.Filled.Gavel,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(9.dp))
            // The weight gives this column all width left after the icon, keeping the button at
            // the row's end; long text wraps instead of pushing it out.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // With no agent, the card shows the default auto-approve label instead of an
                // agent's name.
                Text(
                    text = if (agent != null) {
                        stringResource(R.string.aa_agent_settings, agent.name)
                    } else {
                        stringResource(R.string.profile_autoapprove_default)
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                // The agent's path wins; otherwise the profile's target is shown.
                Mono(
                    text = agent?.path ?: profile?.target.orEmpty(),
                    color = extendedColors.faint,
                )
            }
            TextButton(onOpenAgents) {
                Text(stringResource(R.string.aa_change_agent))
            }
        }
    }
}
