/*
 * Routes a WebView request to the first loader that accepts it, or else to the optional
 * WebViewAssetLoader by URL.
 */
package ch.melvelia.webcontainer.ui.web.assetLoader

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader

class WebContentLoader(private val contentLoaders: List<RequestAssetLoader>, private val assetLoader: WebViewAssetLoader?) {

    fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? {
        // If the chosen loader returns null, later loaders are skipped and the asset fallback
        // runs.
        return contentLoaders.firstOrNull{ it.canHandle(request) }?.handle(request)
            ?: assetLoader?.shouldInterceptRequest(request.url)
    }
}
