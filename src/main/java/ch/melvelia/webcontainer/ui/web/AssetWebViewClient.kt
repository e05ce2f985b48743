package ch.melvelia.webcontainer.ui.web

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.webkit.WebViewAssetLoader
import ch.melvelia.webcontainer.MainActivity
import ch.melvelia.webcontainer.ui.web.assetLoader.WebContentLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Web view client used to serve packaged web contents and convert custom deep links
 * into native ui elements.
 */
class AssetWebViewClient(
    private val activity: MainActivity,
    private val webView: WebView,
    private val progressBar: ProgressBar
) : WebViewClient() {
    // Default hostname
    private val defaultHost = "staging.webapp.example"
    // Key to store base url shared preferences
    private val prefDomainKey = "topal.domain"
    // Key to store base scheme in shared preferences
    private val prefSchemeKey = "topal.scheme"
    // Key to store app settings in shared preferences
    private val prefSettingsKey = "topal.settings"

    private lateinit var appBaseUrl: String
    private lateinit var contentLoader: WebContentLoader

    init {
        appBaseUrl = ""
        setup(webView)

        val domain = loadBaseDomainFromSettings(activity)
        reloadBaseUrl(domain[0], domain[1])
    }


    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        // packaged web content and native handlers are served through the content loader
        return contentLoader.shouldInterceptRequest(request);
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        view?.clearHistory()
        fadeInWebView()
    }


    /**
    Overrides the base url we are using by setting a new base scheme and domain.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun changeBaseDomain(scheme: String, baseUrl: String) {
        appBaseUrl = baseUrl;
        reloadBaseUrl(scheme, baseUrl)
    }

    /**
     * Creates the asset loader to serve web content over [baseDomain]
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun createContentLoader(
        baseScheme: String,
        baseDomain: String,
        assetPath: String
    ): WebContentLoader {
        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain(baseDomain)
            .setHttpAllowed(true)
            .addPathHandler(assetPath, WebViewAssetLoader.AssetsPathHandler(activity))
            .build()

        return WebContentLoader(listOf(
            NativeHandler(activity, appBaseUrl, ::changeBaseDomain)
        ), assetLoader)
    }

    /*
    Simple cross fade animation to transition between the web view and the progress bar.
    Unfortunately means that we also make the progress bar invisible.
     */
    private fun fadeInWebView() {
        val fadeIn = AlphaAnimation(0.0f, 1.0f)
        val fadeSet = AnimationSet(false)
        // in case the progress bar was visible add slow fade
        if (progressBar.visibility == View.VISIBLE) {
            fadeIn.interpolator = DecelerateInterpolator()
            fadeIn.duration = 1300
            fadeSet.addAnimation(fadeIn)
        }
        webView.animation = fadeSet
        webView.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }

    /**
     * Configures the web view to allow the contents from our local server and the
     * remote web api to interop through javascript.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setup(webView: WebView) {
        WebView.setWebContentsDebuggingEnabled(false)

        // Enable script execution, file access and DOM storage
        with(webView.settings) {
            javaScriptEnabled = true
            allowFileAccess = true
            domStorageEnabled = true
        }

        val pwStore = NativePasswordStore(webView, null, null, false)
        webView.addJavascriptInterface(pwStore, "NativeAndroidPasswordStore")
    }

    /**
     * Causes the web client to reload the ui in the web view from [baseDomain].
     * Falls back to https if [baseScheme] is neither http nor https.
     */
    private fun reloadBaseUrl(baseScheme: String, baseDomain: String){
        val scheme = if (baseScheme == "http" || baseScheme == "https") baseScheme else "https"
        CoroutineScope(Dispatchers.Main).launch {
            saveBaseDomainToSettings(activity, scheme, baseDomain)
            contentLoader = createContentLoader(scheme, baseDomain, "/webapp/")
            val dest = "$scheme://${baseDomain}/webapp/index.html"
            webView.loadUrl(dest)
        }
    }


    /**
     * Loads preferences from android shared preferences
     */
    private fun loadBaseDomainFromSettings(context: Context): List<String> {
        val sharedPref = context.getSharedPreferences(
            prefDomainKey, Context.MODE_PRIVATE)

        val domain = sharedPref.getString(prefDomainKey, null)
        val scheme = sharedPref.getString(prefSchemeKey, null)

        appBaseUrl = domain ?: defaultHost

        return listOf<String>(scheme ?: "https", appBaseUrl)
    }

    /**
     * Saves [domain] to shared preferences for future use by the client
     */
    private fun saveBaseDomainToSettings(context: Context, scheme: String, domain: String) {
        val sharedPref = context.getSharedPreferences(
            prefDomainKey, Context.MODE_PRIVATE)

        with(sharedPref.edit()) {
            putString(prefDomainKey, domain)
            putString(prefSchemeKey, scheme)
            apply()
        }
    }

    /**
     * Saves whether biometric login is used to shared preferences
     */
    fun saveBiometricLoginToSettings(context: Context, useBiometricLogin: Boolean) {
        val sharedPref = context.getSharedPreferences(
            prefSettingsKey, Context.MODE_PRIVATE)

        with(sharedPref.edit()) {
            putString(prefSettingsKey, useBiometricLogin.toString())
            apply()
        }
    }
}
