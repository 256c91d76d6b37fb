package pro.zalvidor.claudectl.ui.screens.autoapprove

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.common.SectionLabel

/** Journal section label trailed by a text button that clears the journal. */
@Composable
context(_: LazyItemScope)
/**
 * The 15dp start padding lines the label up with the 15dp inset used by the rules row.
 */
private fun AutoApproveJournalItem(viewModel: AppViewModel) =
    Row(
        modifier = Modifier.padding(start = 15.dp, top = 14.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SectionLabel(stringResource(R.string.aa_journal_title), Modifier.weight(1f))
        // Each tap clears the journal straight away, with no confirmation step.
        TextButton(onClick = viewModel::clearJournal) {
            Text(stringResource(R.string.action_clear))
        }
    }
