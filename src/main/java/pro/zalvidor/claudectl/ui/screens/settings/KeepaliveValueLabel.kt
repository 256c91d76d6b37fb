/*
 * Builds a composable label for an integer keepalive value by inserting it into the
 * settings_keepalive_value string.
 */
package pro.zalvidor.claudectl.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pro.zalvidor.claudectl.R

private val KeepaliveValueLabel
    @Composable get() = @Composable { v: Int ->
        stringResource(R.string.settings_keepalive_value, v)
    }
