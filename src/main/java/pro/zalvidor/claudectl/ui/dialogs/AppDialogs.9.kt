package pro.zalvidor.claudectl.ui.dialogs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.ui.UsageFormat
import pro.zalvidor.claudectl.ui.theme.extendedColors

/**
 * Label for when a usage window resets: hours and minutes until then, or minutes
 * alone under an hour. Once the reset time has passed, a "done" label is shown.
 * Returns null when no reset time is known.
 */
@Composable
private fun resetLabel(resetsAtEpochSeconds: Long?, now: Long): String? {
    val minutes = UsageFormat.minutesUntil(resetsAtEpochSeconds, now)
    // A null count with a known reset time means the reset has already passed, so the done label
    // replaces the countdown.
    if (minutes == null) return if (resetsAtEpochSeconds == null) null else stringResource(R.string.usage_reset_done)
    val (hours, m) = UsageFormat.hoursAndMinutes(minutes)
    return when {
        // With zero hours the hours part is dropped and only minutes are shown.
        hours > 0 -> stringResource(R.string.usage_resets_in_hm, hours, m)
        else -> stringResource(R.string.usage_resets_in_m, m)
    }
}

/** Title + optional muted detail on the left, the value on the right (danger-colored when alarming). */
@Composable
private fun UsageRow(title: String, value: String, detail: String?, alarming: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the title column all leftover width, which pushes the value to the right
        // edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            if (detail != null) Text(detail, style = MaterialTheme.typography.labelMedium, color = extendedColors.muted)
        }
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            color = if (alarming) extendedColors.danger else MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * Navigate to [destination], popping every entry above it off the back stack
 * (the destination itself stays) and not adding a second copy when it is on top.
 */
private fun NavHostController.goTo(destination: String) {
    navigate(destination) {
        // With inclusive = false the destination's existing entry stays and only entries above it
        // are popped; launchSingleTop then reuses it rather than stacking a second copy.
        popUpTo(destination) { inclusive = false }
        launchSingleTop = true
    }
}
