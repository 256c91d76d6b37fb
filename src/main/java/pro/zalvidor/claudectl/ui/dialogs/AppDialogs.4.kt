package pro.zalvidor.claudectl.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.ui.AppDialog
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.theme.extendedColors

// Level 3 confirmation dialog: the user must tick the acknowledgement box
// before the confirm button is enabled.
@Composable
private fun Level3Dialog(viewModel: AppViewModel, dialog: AppDialog.ConfirmLevel3) {
    // The tick is held in the view model, not in local remember state, and changes only through
    // toggleLevel3Acknowledged; it also gates the Continue button.
    val acknowledged by viewModel.level3Acknowledged.collectAsStateWithLifecycle()

    // Continue does not act directly: it swaps this dialog for BiometricForLevel3 with the same
    // agentId, so level 3 needs both the tick and a biometric step. Tapping outside and Cancel
    // both go through dismissDialog.
    AlertDialog(
        onDismissRequest = viewModel::dismissDialog,
        title = {
            Text(
                text = stringResource(R.string.aa_level3_title_confirm, dialog.agentName),
                color = extendedColors.danger,
            )
        },
        text = {
            Column {
                Text(text = stringResource(R.string.aa_level3_body, dialog.path))
                Spacer(Modifier.size(12.dp))
                // The whole row is clickable, so tapping the label toggles the tick as well as
                // tapping the box; the box has no handler of its own.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { viewModel.toggleLevel3Acknowledged() },
                    verticalAlignment = Alignment.Top,
                ) {
                    // Hand-drawn checkbox. Clip comes before background so the fill keeps the
                    // rounded corners, and the border uses the same 4.dp shape.
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(
                                if (acknowledged) extendedColors.danger
                                else Color.Transparent,
                            )
                            .border(
                                1.5.dp,
                                extendedColors.danger,
                                RoundedCornerShape(4.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (acknowledged) {
                            // Tinted with the background color so the check stays visible on the
                            // danger-colored fill.
                            Icon(
                                imageVector = Icons.Filled.Check,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = MaterialTheme.colorScheme.background,
                            )
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = stringResource(R.string.aa_level3_check),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { viewModel.showDialog(AppDialog.BiometricForLevel3(dialog.agentId)) },
                enabled = acknowledged,
            ) { Text(stringResource(R.string.action_continue)) }
        },
        dismissButton = {
            TextButton(onClick = viewModel::dismissDialog) {
                Text(stringResource(R.string.action_cancel))
            }
        },
    )
}
