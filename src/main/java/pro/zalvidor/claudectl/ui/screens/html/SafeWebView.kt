package pro.zalvidor.claudectl.ui.screens.html

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader

/**
 * The WebView of the HTML preview: it reads no files or content uris of its own, and the preview
 * itself comes through the [WebViewAssetLoader]. JavaScript is on only when the viewer allows it.
 */
internal object SafeWebView {

    fun create(context: Context, assetLoader: WebViewAssetLoader): WebView =
        WebView(context).apply {
            webViewClient = object : WebViewClient() {
                // Requests under the loader's domain are answered from the preview cache; any other
                // request gets null and goes its ordinary way.
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                    assetLoader.shouldInterceptRequest(request.url)
            }
            applySettings(this, jsEnabled = false)
        }

    fun applySettings(webView: WebView, jsEnabled: Boolean) {
        webView.settings.apply {
            allowFileAccess = false
            allowContentAccess = false
            javaScriptEnabled = jsEnabled
        }
    }
}
