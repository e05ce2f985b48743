package ch.melvelia.webcontainer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): launches MainActivity as Android does, prints the URL that the web view
 * loaded, then hands each request of -Drequests ("METHOD URL;METHOD URL") to the web view's client.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = startApp().get()
        println("loaded " + shadowOf(webViewOf(activity)).lastLoadedUrl)
        System.getProperty("requests").orEmpty().split(";").filter { it.isNotBlank() }.forEach {
            val (method, url) = it.trim().split(" ", limit = 2)
            val response = activity.request(method, url)
            println("$method $url -> " + if (response == null) "null (to the network)" else
                "${response.statusCode} ${response.reasonPhrase} ${response.mimeType} ${response.body()}")
        }
    }
}
