package ch.melvelia.webcontainer

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidkeystore.AndroidKeyStore
import androidx.core.content.FileProvider
import ch.topal.app.R
import java.security.KeyStore
import java.security.Security
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The device's key store, with the stand-in provider at the end of the list as a device has it. */
fun keyStore(): KeyStore {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore())
    return KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
}

/** Starts MainActivity as Android does, on a device that has its key store. */
fun startApp(): ActivityController<MainActivity> {
    keyStore()
    // FileProvider keeps its roots for the process, but each test has a files folder of its own
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .get(null) as MutableMap<*, *>).clear()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun webViewOf(activity: MainActivity): WebView = activity.findViewById<WebView>(R.id.webView)!!

/** Hands a request to the web view's client as the WebView does, then runs what it posted. */
fun MainActivity.request(method: String, url: String): WebResourceResponse? {
    val webView = webViewOf(this)
    val response = shadowOf(webView).webViewClient
        .shouldInterceptRequest(webView, Request(method, Uri.parse(url)))
    shadowOf(Looper.getMainLooper()).idle()
    return response
}

fun MainActivity.json(method: String, url: String) = JSONObject(request(method, url)!!.body())

fun WebResourceResponse.body(): String = data?.readBytes()?.decodeToString().orEmpty()

class Request(private val method: String, private val url: Uri) : WebResourceRequest {
    override fun getUrl() = url
    override fun getMethod() = method
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}
