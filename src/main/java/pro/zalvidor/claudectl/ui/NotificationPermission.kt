/*
 * Shows a one-time rationale dialog for notification permission on Android 13 and later, once at
 * least one agent exists and the permission is neither granted nor already asked about. Settings
 * and agents are collected from the view model as lifecycle-aware state, a launched effect decides
 * whether to open the dialog, and each way of closing it records the ask through the settings
 * repository so it does not reappear. Only the allow button starts the system permission request.
 */
package pro.zalvidor.claudectl.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import pro.zalvidor.claudectl.R

@Composable
fun NotificationPermissionGate(viewModel: AppViewModel) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices return before
    // any state is created.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val agents by viewModel.agents.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Held with plain remember, so it resets on recreation, but the effect sets it again while the
    // persisted flag is still false.
    var showRationale by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { /* the result is not used */ }

    // Keyed on the two observed conditions so the check reruns when the first agent appears or the
    // flag changes; hasPermission is not observed state, so it is queried inside.
    LaunchedEffect(agents.isNotEmpty(), settings.notificationPermissionAsked) {
        if (agents.isNotEmpty() && !settings.notificationPermissionAsked && !viewModel.notifier.hasPermission()) {
            showRationale = true
        }
    }

    if (showRationale) {
        // Clearing showRationale hides the dialog at once, while the flag is saved asynchronously.
        AlertDialog(
            onDismissRequest = {
                showRationale = false
                scope.launch { viewModel.settingsRepository.markNotificationPermissionAsked() }
            },
            confirmButton = {
                TextButton(onClick = {
                    showRationale = false
                    scope.launch { viewModel.settingsRepository.markNotificationPermissionAsked() }
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }) { Text(stringResource(R.string.notif_permission_allow)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    showRationale = false
                    scope.launch { viewModel.settingsRepository.markNotificationPermissionAsked() }
                }) { Text(stringResource(R.string.notif_permission_skip)) }
            },
            title = { Text(stringResource(R.string.notif_rationale_title)) },
            text = { Text(stringResource(R.string.notif_permission_rationale)) },
        )
    }
}
