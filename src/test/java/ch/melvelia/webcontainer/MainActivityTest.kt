/*
 * Checks what MainActivity sets up when it starts and how it reacts later: the web view's client,
 * settings and first URL, the TOPAL_KEY in the device's key store, the web app served from assets,
 * the page-finished and resume hooks, and back. One test swaps in a key store provider that
 * refuses key generation and shows that the web app still loads.
 */
package ch.melvelia.webcontainer

import android.view.View
import ch.melvelia.webcontainer.ui.web.AssetWebViewClient
import ch.topal.app.R
import java.security.InvalidAlgorithmParameterException
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startSetsUpTheWebViewLoadsTheWebAppAndMakesTheKey() {
        // The AndroidKeyStore provider added by keyStore() keeps its keys in a process-wide map,
        // so the key is deleted first; otherwise a key left by an earlier test would pass the last
        // check.
        keyStore().deleteEntry("TOPAL_KEY")
        val webView = webViewOf(startApp().get())

        assertTrue(shadowOf(webView).webViewClient is AssetWebViewClient)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertFalse(webView.settings.supportZoom())
        assertEquals("https://staging.webapp.example/webapp/index.html",
            shadowOf(webView).lastLoadedUrl)
        assertNotNull(keyStore().getKey("TOPAL_KEY", null))
    }

    @Test
    fun startsOnADeviceWithNoBiometricEnrolled() {
        // The provider is replaced under its own name, so the AES KeyGenerator of the provider
        // named AndroidKeyStore becomes NoBiometricEnrolled.
        val standIn = keyStore().provider
        Security.removeProvider(standIn.name)
        Security.addProvider(object : Provider(standIn.name, "1.0", "no biometric enrolled") {
            init { put("KeyGenerator.AES", NoBiometricEnrolled::class.java.name) }
        })
        try {
            // The activity is built directly rather than with startApp, because startApp's
            // keyStore() would ask this replacement for a KeyStore that it does not register.
            val webView = webViewOf(Robolectric.buildActivity(MainActivity::class.java).setup().get())
            assertEquals("https://staging.webapp.example/webapp/index.html",
                shadowOf(webView).lastLoadedUrl)
        } finally {
            // addProvider puts the earlier provider back at the end of the list, so later tests in
            // the same process find it again.
            Security.removeProvider(standIn.name)
            Security.addProvider(standIn)
        }
    }

    /** A device's key store refuses keys that need the user's authentication until one is enrolled. */
    class NoBiometricEnrolled : KeyGeneratorSpi() {
        /**
         * Only the init with parameters refuses; the plain inits are accepted, and generating a
         * key throws.
         */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("At least one biometric must be enrolled")
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        override fun engineGenerateKey(): SecretKey = throw IllegalStateException()
    }

    @Test
    fun webAppComesFromTheAssetsAndOtherPathsFromTheNetwork() {
        val activity = startApp().get()

        // /webapp/index.html is answered with the asset index.html, so the /webapp prefix maps to
        // the asset root.
        val page = activity.request("GET", "https://staging.webapp.example/webapp/index.html")!!
        assertEquals("text/html", page.mimeType)
        assertEquals(activity.assets.open("index.html").readBytes().decodeToString(), page.body())
        // A null response leaves the request to the network, as shouldInterceptRequest defines;
        // /api/user takes that path.
        assertNull(activity.request("GET", "https://staging.webapp.example/api/user"))
    }

    @Test
    fun finishedPageShowsTheWebViewAndHidesTheProgressBar() {
        val activity = startApp().get()
        val webView = webViewOf(activity)

        // Called by hand with the last loaded URL, as the WebView would call it once loading ends.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)

        assertTrue(shadowOf(webView).wasClearHistoryCalled())
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar)!!.visibility)
    }

    @Test
    fun resumeSendsTheFocusEvent() {
        val controller = startApp()

        controller.pause().resume()

        assertEquals("javascript:window.dispatchEvent(new Event('focus'));",
            shadowOf(webViewOf(controller.get())).lastLoadedUrl)
    }

    @Test
    fun backFinishesTheActivity() {
        val activity = startApp().get()

        activity.onBackPressed()

        assertTrue(activity.isFinishing)
    }
}
