/*
 * Shows a scrolling first-run page: a title, a lead text, three point cards and a continue button.
 * Continue only calls onDone, so the caller decides what comes next and whether first run counts
 * as finished. Point draws each card from an icon and two string resource ids.
 */
package pro.zalvidor.claudectl.ui.screens.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.ui.common.NocturneCard
import pro.zalvidor.claudectl.ui.theme.extendedColors

/**
 * Shown on first run: what the app does in three points, then [onDone] leads on to the first
 * server profile.
 */
@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    // Vertical scrolling keeps the continue button reachable on small screens or with large fonts.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.onboarding_title), style = MaterialTheme.typography.headlineSmall)
        Text(
            stringResource(R.string.onboarding_lead),
            color = extendedColors.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Each point takes an icon, a title id and a subtitle id, shown in this order: agents,
        // key, tmux.
        Point(Icons.Filled.SmartToy, R.string.onboarding_point_agents, R.string.onboarding_point_agents_sub)
        Point(Icons.Filled.Key, R.string.onboarding_point_key, R.string.onboarding_point_key_sub)
        Point(Icons.Filled.Terminal, R.string.onboarding_point_tmux, R.string.onboarding_point_tmux_sub)
        // The button is the only way forward from this screen, and it does nothing but call
        // onDone.
        Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.action_continue))
        }
    }
}

/**
 * The title and subtitle are string resource ids, resolved inside the card.
 */
@Composable
private fun Point(icon: ImageVector, title: Int, subtitle: Int) {
    NocturneCard {
        // Top alignment keeps the icon level with the title when the subtitle wraps onto several
        // lines.
        Row(verticalAlignment = Alignment.Top) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(stringResource(title), style = MaterialTheme.typography.titleSmall)
                Text(
                    stringResource(subtitle),
                    color = extendedColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
