/*
 * Shows the view model's known hosts as a scrolling list, or a muted message when there are none.
 * The host list is collected as lifecycle-aware state, so the screen recomposes whenever the view
 * model emits a new list. Each row gets a ForgetHostAction bound to that row's host and the shared
 * removal template, which asks the view model to forget the key and flash a confirmation.
 */
package pro.zalvidor.claudectl.ui.screens.knownhosts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.theme.extendedColors

@Composable
fun KnownHostsScreen(viewModel: AppViewModel) {
    val hosts by viewModel.knownHosts.collectAsStateWithLifecycle()
    // Resolved with a "%s" placeholder so the host can be filled in when it is removed
    val removedTemplate = stringResource(R.string.known_hosts_removed, "%s")

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // When the list is empty, the placeholder text is shown instead of the list.
        if (hosts.isEmpty()) {
            Text(
                text = stringResource(R.string.known_hosts_empty),
                color = extendedColors.muted,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(20.dp),
            )
        } else {
            LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
                // Keying rows by id keeps each row's identity stable when a host is removed and
                // the rows below it shift up.
                items(hosts, key = { it.id }) {
                    KnownHostItem(
                        host = it,
                        onForget = ForgetHostAction(viewModel, it, removedTemplate)
                    )
                }
            }
        }
    }
}
