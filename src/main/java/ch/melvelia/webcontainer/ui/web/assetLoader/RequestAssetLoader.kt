/*
 * Declares a loader that is asked with canHandle whether it accepts a WebView request, then builds
 * a response, possibly null, with handle.
 */
package ch.melvelia.webcontainer.ui.web.assetLoader

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

interface RequestAssetLoader {
    fun canHandle(request: WebResourceRequest): Boolean
    fun handle(request: WebResourceRequest): WebResourceResponse?
}
