/*
 * Shows the opened file as a rendered HTML page inside a WebView, or a spinner or message while
 * there is no local copy. The screen reads the viewer state from AppViewModel and builds an asset
 * loader that maps https URLs under a fixed domain onto a previews folder in the cache directory.
 * That loader goes to SafeWebView when the view is first created. A strip on top shows the
 * JavaScript mode: turning it on opens a dialog through the view model, and a change of file name
 * or JS mode reloads the page.
 */
package pro.zalvidor.claudectl.ui.screens.html

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.webkit.WebViewAssetLoader
import java.io.File
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.ui.AppDialog
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.theme.extendedColors

/** The single domain every cached preview is served under ([WebViewAssetLoader]). */
private const val ASSET_DOMAIN = "appassets.androidplatform.net"
private const val ASSET_PATH = "/preview/"

/** HTML preview of the currently opened file. */
@Composable
fun HtmlPreviewScreen(viewModel: AppViewModel) {
    // Collection pauses while the lifecycle is below STARTED, and each new viewer state recomposes
    // the screen.
    val state by viewModel.viewer.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Serve previews out of the app's private cache.
    val previewRoot = remember(context) { File(context.cacheDir, "previews") }
    // Keyed on previewRoot, so the loader is rebuilt only when the context and therefore the cache
    // folder changes. The WebView factory captures whichever loader exists when the view is first
    // made.
    val assetLoader = remember(previewRoot) {
        WebViewAssetLoader.Builder()
            .setDomain(ASSET_DOMAIN)
            .addPathHandler(ASSET_PATH, WebViewAssetLoader.InternalStoragePathHandler(context, previewRoot))
            .build()
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        JsBar(
            enabled = state.javaScriptEnabled,
            onToggle = {
                // Enabling JS goes through a confirmation dialog; disabling is immediate.
                if (state.javaScriptEnabled) viewModel.setJavaScriptEnabled(false)
                else viewModel.showDialog(AppDialog.EnableJavaScript)
            }
        )

        // Only the file's name goes into the URL, so the preview file has to sit directly inside
        // the previews folder.
        val preview = state.localFile
        if (preview == null) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(20.dp),
                contentAlignment = Alignment.Center
            ) {
                // Loading wins over any error. A null error means nothing is open, the
                // NOT_CONNECTED value maps to a localized message, and any other error text is
                // shown as is.
                when {
                    state.loading -> CircularProgressIndicator()
                    else -> Text(
                        when (state.error) {
                            null -> stringResource(R.string.viewer_nothing_open)
                            AppViewModel.NOT_CONNECTED -> stringResource(R.string.files_no_connection)
                            else -> state.error!!
                        },
                        color = extendedColors.danger
                    )
                }
            }
        } else {
            // The factory runs when this view enters composition. The update block runs then and
            // again on each recomposition, so it must be cheap and idempotent.
            AndroidView(
                factory = { ctx -> SafeWebView.create(ctx, assetLoader) },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                update = { webView ->
                    SafeWebView.applySettings(webView, state.javaScriptEnabled)
                    // Reload only when the file or the JS mode actually changed, so a
                    // recomposition does not reset the page.
                    val url = "https://$ASSET_DOMAIN${ASSET_PATH}${preview.name}"
                    if (webView.url != url || webView.tag != state.javaScriptEnabled) {
                        // The tag remembers the JS mode the page was loaded with. For the same
                        // file toggled from false to true, the URL matches but the tag false
                        // differs from true, so the page reloads with the new settings.
                        webView.tag = state.javaScriptEnabled
                        // Load through the asset loader's https URL rather than the raw file path.
                        webView.loadUrl(url)
                    }
                }
            )
        }
    }
}

/** JS state strip above the WebView, recoloured by risk. */
@Composable
private fun JsBar(enabled: Boolean, onToggle: () -> Unit) {
    // The danger colour is used when JS is on and primary otherwise. The same colour tints the
    // background at 10% alpha, the icon and the label.
    val color = if (enabled) extendedColors.danger else MaterialTheme.colorScheme.primary
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.10f))
            .padding(horizontal = 13.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = if (enabled) Icons.Filled.Warning else Icons.Filled.Shield,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = color
        )
        Spacer(Modifier.width(9.dp))
        // The weight lets the label take the remaining width, which pushes the button to the end
        // of the row.
        Text(
            text = stringResource(if (enabled) R.string.html_js_on else R.string.html_js_off),
            style = MaterialTheme.typography.bodySmall,
            color = color,
            modifier = Modifier.weight(1f)
        )
        // The button label names the action opposite to the current state, and the caller decides
        // whether that action needs confirmation.
        TextButton(onClick = onToggle) {
            Text(stringResource(if (enabled) R.string.html_js_disable else R.string.html_js_enable))
        }
    }
}
