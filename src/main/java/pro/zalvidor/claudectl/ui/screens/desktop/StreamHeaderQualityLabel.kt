/*
 * Picks the localized header label for a stream's quality: NORMAL gets its own string, and every
 * other quality shows the economy label.
 */
package pro.zalvidor.claudectl.ui.screens.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.screen.ScreenQuality

@Composable
internal fun streamHeaderQualityLabel(quality: ScreenQuality): String =
    stringResource(
        if (quality == ScreenQuality.NORMAL) {
            R.string.screen_quality_normal
        } else {
            R.string.screen_quality_economy
        },
    )
