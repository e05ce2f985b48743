/*
 * Exercises the /native endpoints that the web view client answers itself: the saved base domain,
 * and the scans in filesDir that are listed, fetched, shown in a viewer and deleted. storeScan
 * writes the folder layout that the app reads, so no scanner is needed. Each test starts a fresh
 * activity, and restartApp starts twice where a test needs what a first start saved.
 */
package ch.melvelia.webcontainer

import android.content.Context
import android.content.Intent
import ch.melvelia.webcontainer.ui.web.AssetWebViewClient
import ch.melvelia.webcontainer.ui.web.NativeHandler
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeApiTest {
    private val host = "https://staging.webapp.example"

    /** A second start serves from the domain that the first one saved. */
    private fun restartApp(): MainActivity {
        startApp()
        return startApp().get()
    }

    /** Leaves a scan as the scanner does: filesDir/<type>_<uuid>/document.pdf */
    private fun storeScan(context: Context, type: String, bytes: ByteArray = byteArrayOf(1, 2)): UUID {
        val uid = UUID.randomUUID()
        // The folder name joins type and uid with an underscore, such as invoice_<uid>;
        // ScannerTest's tax_return_<uid> shows that the listing still splits off a type that holds
        // an underscore.
        File(context.filesDir, "${type}_$uid/document.pdf").apply { parentFile!!.mkdirs() }
            .writeBytes(bytes)
        return uid
    }

    @Test
    fun baseDomainIsReadAsSaved() {
        val answer = restartApp().request("GET", "$host/native/base_domain")!!

        assertEquals(200, answer.statusCode)
        val json = JSONObject(answer.body())
        // url is the saved domain, here the host; ready is true because the request comes from
        // that same host.
        assertEquals(host, json.getString("url"))
        assertTrue(json.getBoolean("ready"))
    }

    @Test
    fun changedBaseDomainIsLoadedSavedAndKept() {
        val activity = startApp().get()

        // The new domain comes as the url query value, and the web app is reloaded from it at
        // once.
        val answer = activity.request("PUT", "$host/native/base_domain?url=http://localhost:8080")!!

        assertEquals(204, answer.statusCode)
        assertEquals("http://localhost:8080/webapp/index.html",
            shadowOf(webViewOf(activity)).lastLoadedUrl)
        // A fresh start loads the same URL, so the domain was saved with its scheme and port.
        assertEquals("http://localhost:8080/webapp/index.html",
            shadowOf(webViewOf(startApp().get())).lastLoadedUrl)
    }

    @Test
    fun baseDomainRules() {
        val activity = startApp().get()

        // a domain without a port is ready on the page that it serves
        activity.request("PUT", "$host/native/base_domain?url=https://intranet.example")
        assertTrue(activity.json("GET", "https://intranet.example/native/base_domain")
            .getBoolean("ready"))
        // and not on another one
        assertFalse(activity.json("GET", "https://intranet.example:8443/native/base_domain")
            .getBoolean("ready"))

        // a scheme other than http or https falls back to https
        activity.request("PUT", "$host/native/base_domain?url=ftp://files.example")
        assertEquals("https://files.example/webapp/index.html",
            shadowOf(webViewOf(activity)).lastLoadedUrl)
    }

    @Test
    fun scansAreListed() {
        val activity = startApp().get()
        val uid = storeScan(activity, "invoice")

        val documents = activity.json("GET", "$host/native/documents").getJSONArray("documents")

        assertEquals(1, documents.length())
        val document = documents.getJSONObject(0)
        assertEquals(uid.toString(), document.getString("uid"))
        assertEquals("invoice", document.getString("type"))
        assertEquals("$host/native/blob/$uid", document.getString("url"))
        // timestamp is the folder's last-modified time in whole seconds, sent as a string:
        // 12345678 ms gives "12345".
        assertEquals((File(activity.filesDir, "invoice_$uid").lastModified() / 1000).toString(),
            document.getString("timestamp"))
    }

    @Test
    fun scanIsFetched() {
        val activity = startApp().get()
        val uid = storeScan(activity, "invoice", byteArrayOf(37, 80, 68, 70))

        val answer = activity.request("GET", "$host/native/blob/$uid")!!

        assertEquals(200, answer.statusCode)
        assertEquals("application/pdf", answer.mimeType)
        assertArrayEquals(byteArrayOf(37, 80, 68, 70), answer.data.readBytes())
        // An unknown uid answers 405 rather than null, which would send the request on to the
        // network.
        assertEquals(405, activity.request("GET", "$host/native/blob/${UUID.randomUUID()}")!!.statusCode)
    }

    @Test
    fun scanIsShownInAPdfViewer() {
        val activity = startApp().get()
        val uid = storeScan(activity, "invoice")

        // The type query picks the folder: type invoice with this uid opens
        // invoice_<uid>/document.pdf.
        val answer = activity.request("GET", "$host/native/show_blob/$uid?type=invoice")!!

        assertEquals(200, answer.statusCode)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        // The PDF is shared as a content Uri of the app's FileProvider under its scans root, with
        // read permission only.
        assertEquals("content://ch.topal.app.provider/scans/invoice_$uid/document.pdf",
            intent.data.toString())
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
        // a type that is not stored starts nothing
        activity.request("GET", "$host/native/show_blob/$uid?type=receipt")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun scanIsDeleted() {
        val activity = startApp().get()
        val uid = storeScan(activity, "invoice")

        // DELETE removes the whole <type>_<uid> folder, so the listing is empty afterwards.
        assertEquals(200, activity.request("DELETE", "$host/native/documents/$uid")!!.statusCode)

        assertFalse(File(activity.filesDir, "invoice_$uid").exists())
        assertEquals(0, activity.json("GET", "$host/native/documents").getJSONArray("documents").length())
    }

    @Test
    fun biometricLoginSettingIsSaved() {
        val activity = startApp().get()
        val client = shadowOf(webViewOf(activity)).webViewClient as AssetWebViewClient

        client.saveBiometricLoginToSettings(activity, true)

        // The setting is kept as the string "true" in the topal.settings preferences, under a key
        // of the same name.
        assertEquals("true", activity.getSharedPreferences("topal.settings", Context.MODE_PRIVATE)
            .getString("topal.settings", null))
    }

    @Test
    fun fileIsSharedThroughTheFileProvider() {
        val activity = startApp().get()
        val file = File(activity.filesDir, "report.pdf")

        // uriToShare is reached on a NativeHandler built with an empty string and a callback that
        // ignores both arguments; report.pdf is never written, so the file need not exist.
        val uri = NativeHandler(activity, "", { _, _ -> }).uriToShare(activity, file)

        // filesDir/report.pdf gives .../scans/report.pdf, so files under filesDir map under the
        // scans root.
        assertEquals("content://ch.topal.app.provider/scans/report.pdf", uri.toString())
    }
}
