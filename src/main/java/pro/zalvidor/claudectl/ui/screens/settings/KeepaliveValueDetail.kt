/*
 * Formats an integer keepalive value with the settings_keepalive_value string resource.
 */
package pro.zalvidor.claudectl.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pro.zalvidor.claudectl.R

private val KeepaliveValueDetail
    /**
     * The lambda is composable because stringResource reads resources during composition.
     */
    @Composable get() = @Composable { v: Int ->
        stringResource(R.string.settings_keepalive_value, v)
    }
