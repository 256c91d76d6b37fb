/*
 * Draws one known host as a card. A row puts the host and port in monospace beside a tag with the
 * key type, the SHA-256 fingerprint sits below in faint monospace, and a delete button calls
 * onForget. What forgetting does is left entirely to the caller.
 */
package pro.zalvidor.claudectl.ui.screens.knownhosts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.domain.KnownHost
import pro.zalvidor.claudectl.ui.common.Mono
import pro.zalvidor.claudectl.ui.common.NocturneCard
import pro.zalvidor.claudectl.ui.common.Tag
import pro.zalvidor.claudectl.ui.theme.extendedColors

/** One trusted host: its address, key type and fingerprint, with a button that forgets it. */
@Composable
internal fun KnownHostItem(host: KnownHost, onForget: () -> Unit) {
    // The card adds only vertical padding, so cards stacked in a list keep a small gap between
    // them.
    NocturneCard(modifier = Modifier.padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The text column takes all width left of the delete button, so long values never push
            // the button off the card.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A weight without fill lets the address shrink, cut to one line, to leave
                    // room for the tag, but not grow past its own width.
                    Mono(host.hostPort, Modifier.weight(1f, fill = false), maxLines = 1)
                    Tag(host.keyType)
                }
                // No line limit is set, so the full fingerprint stays visible and wraps when it is
                // long.
                Mono(host.fingerprintSha256, color = extendedColors.faint)
            }
            // The button is labelled with the delete action for accessibility, since the icon
            // carries no text.
            IconButton(onClick = onForget) {
                Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.action_delete))
            }
        }
    }
}
