/*
 * Draws one row of the auto-approve list that sums up the allow and deny rule lists and opens them
 * when tapped. The caller supplies both counts and the tap callback, and the row keeps no state of
 * its own.
 */
package pro.zalvidor.claudectl.ui.screens.autoapprove

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Rule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.ui.theme.extendedColors

/** Clickable card showing the allow/deny rule counts; opens the rule lists. */
@Composable
context(_: LazyItemScope)
/**
 * Modifier order matters here. Clickable is applied outside the padding, so the whole row takes
 * taps, padding included. The 56 dp minimum height also counts the padding. A LazyItemScope
 * context is required to call it.
 */
internal fun RulesSummary(
    allowCount: Int,
    denyCount: Int,
    onOpenRules: () -> Unit,
) = Row(
    modifier = Modifier
        .fillMaxWidth()
        .clickable { onOpenRules() }
        .defaultMinSize(minHeight = 56.dp)
        .padding(horizontal = 15.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // The null description marks the icon as decorative; the texts carry the meaning.
    Icon(Icons.Filled.Rule, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
    Spacer(Modifier.width(12.dp))
    // Weight 1 gives the text column all the width left between the two icons, which pushes the
    // chevron to the right edge.
    Column(Modifier.weight(1f)) {
        Text(stringResource(R.string.aa_lists_title), style = MaterialTheme.typography.bodyMedium)
        // The counts fill the format arguments in order, allow first. For example, allowCount 3
        // and denyCount 1 are passed as 3 and then 1.
        Text(
            stringResource(R.string.aa_lists_sub, allowCount, denyCount),
            style = MaterialTheme.typography.labelMedium,
            color = extendedColors.muted,
        )
    }
    Icon(Icons.Filled.ChevronRight, null, tint = extendedColors.faint)
}
