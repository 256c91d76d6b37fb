/*
 * Formats a scrollback line count via a localized string resource that takes the count as
 * argument.
 */
package pro.zalvidor.claudectl.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pro.zalvidor.claudectl.R

@Composable
fun scrollbackLabel(lines: Int): String = stringResource(R.string.settings_scrollback_value, lines)
