package pro.zalvidor.claudectl.ui.screens.rules

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.domain.Rule
import pro.zalvidor.claudectl.domain.RuleKind
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.common.Mono
import pro.zalvidor.claudectl.ui.common.SegmentedRow
import pro.zalvidor.claudectl.ui.ruleTabLabel
import pro.zalvidor.claudectl.ui.theme.MonoText
import pro.zalvidor.claudectl.ui.theme.extendedColors

/** The selected server's allow and deny lists, one tab at a time: add a pattern or remove one. */
@Composable
fun RulesScreen(viewModel: AppViewModel) {
    val tab = viewModel.ruleTab.collectAsStateWithLifecycle()
    val rules by viewModel.rules.collectAsStateWithLifecycle()
    // The draft survives a tab switch, so a pattern typed on the wrong tab can be moved over.
    val draft = remember { mutableStateOf("") }
    // Resolved here because RulesInputRow flashes them from a callback.
    val added = stringResource(R.string.lists_rule_added)
    val exists = stringResource(R.string.lists_rule_exists)
    val shown = rules.filter { it.kind == tab.value }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    ) {
        item {
            SegmentedRow(
                options = RuleKind.entries,
                selected = tab.value,
                label = { stringResource(ruleTabLabel(it)) },
                onSelect = viewModel::setRuleTab,
            )
            Text(
                text = stringResource(if (tab.value == RuleKind.ALLOW) R.string.lists_hint_allow else R.string.lists_hint_deny),
                color = extendedColors.muted,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        item { RulesInputRow(viewModel, tab, added, exists, draft) }
        // Keyed by rule id, so a removed row takes its own state with it; all rows share one
        // content type.
        items(
            count = shown.size,
            key = ItemKeyFunction({ (it as Rule).id }, shown),
            contentType = ItemContentTypeFunction(NullContentTypeFunction, shown),
        ) { index ->
            val rule = shown[index]
            RuleRow(rule, onRemove = { viewModel.removeRule(rule) })
        }
    }
}

/** Placeholder of the input row: an example pattern for the tab on screen. */
@Composable
internal fun RulesInputPlaceholder(tab: State<RuleKind>) {
    Text(
        text = stringResource(if (tab.value == RuleKind.ALLOW) R.string.lists_allow_placeholder else R.string.lists_deny_placeholder),
        style = MonoText.medium,
    )
}

@Composable
private fun RuleRow(rule: Rule, onRemove: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Mono(rule.pattern, Modifier.weight(1f))
        IconButton(onClick = onRemove) {
            Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.action_delete))
        }
    }
    HorizontalDivider()
}
