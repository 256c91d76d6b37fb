/*
 * Shows a text field bound to a draft state owned by the caller, next to an add button. Pressing
 * the button trims the draft, drops blank input, and passes the current tab kind and the text to
 * the view model. The view model's callback result picks which of the two caller-supplied messages
 * to flash and whether to clear the draft.
 */
package pro.zalvidor.claudectl.ui.screens.rules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.domain.RuleKind
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.theme.MonoText

// Input row of the rules list: adds the typed rule to the selected tab and clears the field on success.
@Composable
internal fun LazyItemScope.RulesInputRow(
    viewModel: AppViewModel,
    tab: State<RuleKind>,
    added: String,
    exists: String,
    draft: MutableState<String>
) {
        // The button has a fixed width, and weight(1f) gives the text field all the remaining row
        // width.
        Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp)
    ) {
        // Each keystroke is written back into draft, so the caller sees and holds the current
        // text.
        OutlinedTextField(
            value = draft.value,
            onValueChange = { draft.value = it },
            singleLine = true,
            placeholder = {
                RulesInputPlaceholder(
                    tab = tab
                )
            },
            textStyle = MonoText.medium,
            modifier = Modifier.weight(1f)
        )
        // tab.value is read when the button is clicked, not when the row is composed, so the rule
        // goes to the tab selected at press time. For example, "  foo " is sent as "foo", while "
        // " sends nothing and flashes nothing.
        Button(
            onClick = {
                val value = draft.value.trim()
                if (value.isEmpty()) return@Button
                viewModel.addRule(tab.value, value) { success ->
                    viewModel.flash(if (success) added else exists)
                    // The draft is cleared only on success, so rejected text stays in the field
                    // for editing.
                    if (success) draft.value = ""
                }
            },
            contentPadding = PaddingValues(0.dp),
            modifier = Modifier.width(56.dp).height(52.dp)
        ) {
            Icon(
                Icons.Filled.Add,
                contentDescription = stringResource(R.string.action_add),
                modifier = Modifier.size(20.dp)
            )
        }
    }
}
