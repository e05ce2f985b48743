package ch.melvelia.webcontainer

import android.view.View
import ch.melvelia.webcontainer.ui.web.AssetWebViewClient
import ch.topal.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startSetsUpTheWebViewLoadsTheWebAppAndMakesTheKey() {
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
    fun webAppComesFromTheAssetsAndOtherPathsFromTheNetwork() {
        val activity = startApp().get()

        val page = activity.request("GET", "https://staging.webapp.example/webapp/index.html")!!
        assertEquals("text/html", page.mimeType)
        assertEquals(activity.assets.open("index.html").readBytes().decodeToString(), page.body())
        assertNull(activity.request("GET", "https://staging.webapp.example/api/user"))
    }

    @Test
    fun finishedPageShowsTheWebViewAndHidesTheProgressBar() {
        val activity = startApp().get()
        val webView = webViewOf(activity)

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
