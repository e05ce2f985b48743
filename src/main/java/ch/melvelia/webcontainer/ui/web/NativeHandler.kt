/*
 * Answers requests whose first path segment is "native" by calling into the hosting activity, the
 * Scan document store and a private shared-preferences file, and returns a locally built
 * WebResourceResponse instead of fetching from the network. handle picks a branch from the second
 * path segment and the HTTP method, and each branch builds its reply through getResponse. The
 * biometric endpoints share state in that preferences file: the prompt endpoint clears the ready
 * flag before asking the activity to show the prompt, the result endpoint is polled until ready
 * reads true, and the invalidate endpoint removes the stored values. Document endpoints only see
 * documents listed for baseDomain, which changeBaseUrl passes on through the callback without
 * changing.
 */
package ch.melvelia.webcontainer.ui.web

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.core.content.FileProvider
import ch.melvelia.webcontainer.MainActivity
import ch.melvelia.webcontainer.ui.permissions.Permissions
import ch.melvelia.webcontainer.ui.scans.Respond
import ch.melvelia.webcontainer.ui.scans.Scan
import ch.melvelia.webcontainer.ui.scans.UUIDAdapter
import ch.melvelia.webcontainer.ui.web.assetLoader.RequestAssetLoader
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.UUID
import org.json.JSONObject

class NativeHandler(
    private val activity: MainActivity,
    private val baseDomain: String,
    private val changeBaseUrlCallBack: (scheme: String, newBaseDomain: String) -> Unit
) : RequestAssetLoader {

    /**
     * Only the path is checked, so a request to any host whose path starts with /native is
     * claimed.
     */
    override fun canHandle(request: WebResourceRequest): Boolean {
        return request.url.pathSegments.firstOrNull() == "native"
    }

    override fun handle(request: WebResourceRequest): WebResourceResponse? {
        val pathSegments = request.url.pathSegments
        // A bare /native path has no second segment and gets null, the same result as a route that
        // matches nothing.
        val name = pathSegments.getOrNull(1) ?: return null

        return when {
            //
            // API
            //
            // e.g. https://native/base_domain/
            match("base_domain", "GET", name, request.method) ->
                currentBaseUrl(request.url)

            // e.g. PUT https://native/base_domain?url=https://192.168.1.101:8080
            match("base_domain", "PUT", name, request.method) ->
                changeBaseUrl(request.url)

            // e.g https://native/blob/1a3462c1-4ee2-4561-9539-b0ef0a608fdf
            match("blob", null, name, request.method) -> {
                // The id comes from the last segment rather than a fixed index, and
                // UUID.fromString throws IllegalArgumentException on a malformed id.
                val uuid = UUID.fromString(pathSegments.last())
                getDocumentBlob(uuid)
            }

            // e.g https://native/show_blob/1a3462c1-4ee2-4561-9539-b0ef0a608fdf
            match("show_blob", "GET", name, request.method) -> {
                // showDocument returns nothing, so the page gets an empty 200 whether or not a
                // viewer was opened.
                showDocument(request.url)
                getResponse()("application/json", null, HttpURLConnection.HTTP_OK)
            }

            // e.g. GET https://native/documents/
            match("documents", "GET", name, request.method) ->
                sendDocuments()

            // e.g DELETE https://native/documents/1a3462c1-4ee2-4561-9539-b0ef0a608fdf
            match("documents", "DELETE", name, request.method) -> {
                val uuid = UUID.fromString(pathSegments.last())
                deleteDocument(uuid)
            }

            // e.g. https://native/scanner/certificate
            match("scanner", null, name, request.method) ->
                handleDocumentScanner(request.url)

            //
            // biometric
            //
            // 1. check if device supports biometric.
            // 2. check if we have a saved secret on the device
            // we need first to know if the device supports biometric
            match("biometric_available", null, name, request.method) ->
                handleBiometricAvailability()

            // 3. trigger biometric prompt to
            //   a) store user authentication, or
            //   b) retrieve user authentication
            match("biometric_prompt", "GET", name, request.method) ->
                handleBiometricPrompt(request.url)

            // 4. start polling and return signal if biometric prompt was successful.
            match("biometric_result", null, name, request.method) ->
                handleBiometricResult()

            // 5. invalidate the saved credentials because the biometric was invalidated
            match("biometric_invalidate", "PUT", name, request.method) ->
                handleBiometricInvalidate()

            else -> null
        }
    }

    /**
     * A null matchMethod accepts any HTTP method. For example, match("blob", null, "blob", "POST")
     * is true, while match("base_domain", "PUT", "base_domain", "GET") is false.
     */
    private fun match(
        matchSegment: String,
        matchMethod: String? = null,
        pathSegment: String,
        requestMethod: String
    ): Boolean {
        return matchSegment == pathSegment && (matchMethod == null || matchMethod == requestMethod)
    }

    private fun currentBaseUrl(uri: Uri): WebResourceResponse {
        val json = JSONObject()
        json.put("url", uri.scheme + "://" + baseDomain)
        json.put("ready", baseDomain == (if (uri.port > 0) uri.host + ":" + uri.port else uri.host))

        return getResponse()(
            "application/json", ByteArrayInputStream(json.toString().toByteArray()),
            HttpURLConnection.HTTP_OK
        )
    }

    private fun changeBaseUrl(uri: Uri): WebResourceResponse {
        // A missing url parameter becomes an empty string. Input without a scheme, such as
        // "example.org", parses with no host, so the raw text is used as the domain.
        val newUrl = uri.getQueryParameter("url") ?: ""
        val url = Uri.parse(newUrl)
        val host = url.host ?: newUrl
        val baseDomain = if (url.port > 0) host + ":" + url.port else host

        // The scheme falls back to https when the parsed URL has none. This handler's own
        // baseDomain is a val and keeps its old value.
        changeBaseUrlCallBack(url.scheme ?: "https", baseDomain)

        return getResponse()("text/plain", null, HttpURLConnection.HTTP_NO_CONTENT)
    }

    private fun getDocumentBlob(uuid: UUID): WebResourceResponse {
        // The lookup only covers documents listed for the current baseDomain, so a uuid stored
        // under another domain gets 405.
        val doc = Scan.getDocuments(activity, baseDomain)?.filter { it.uid == uuid }
        if (doc!= null && doc.isNotEmpty()) {
            val file = Scan.getFile(activity, doc.first().type, uuid)
            return getResponse()(
                "application/pdf",
                if (file.exists()) FileInputStream(file) else null,
                HttpURLConnection.HTTP_OK
            )
        }
        return getResponse()("text/plain", null, HttpURLConnection.HTTP_BAD_METHOD)
    }

    private fun sendDocuments(): WebResourceResponse {

        // Documents whose file no longer exists are left out, so at the time of listing every
        // entry can be served by the blob endpoint.
        val documents = Scan.getDocuments(activity, baseDomain)
            .orEmpty()
            .filter { doc ->
                Scan.getFile(activity, doc.type, doc.uid).exists()
            }

        // A new Moshi instance with UUIDAdapter registered is built on each call, and the Respond
        // adapter is taken from it after that registration.
        val moshi = Moshi.Builder()
            .add(UUIDAdapter())
            .build()

        val jsonAdapter: JsonAdapter<Respond> = moshi.adapter(Respond::class.java)

        return getResponse()(
            "application/json", ByteArrayInputStream(
                jsonAdapter.toJson(Respond(documents = documents))
                    .toByteArray()
            ), HttpURLConnection.HTTP_OK
        )
    }

    private fun showDocument(uri: Uri) {
        // Without a type query parameter, nothing is opened.
        val type = uri.getQueryParameter("type") ?: return
        val uuid = UUID.fromString(uri.pathSegments.last())

        // The uid and the type must both match a document listed for the current baseDomain, so
        // only a stored type/uuid pair reaches Scan.getFile.
        val isStoredDocument = Scan.getDocuments(activity, baseDomain)
            .orEmpty()
            .any { doc -> doc.uid == uuid && doc.type == type }
        if (!isStoredDocument) return

        val file = Scan.getFile(activity, type, uuid)
        val intent = Intent(Intent.ACTION_VIEW)
        // The grant flag lets the receiving viewer read the content URI that FileProvider creates
        // for the file.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        val pdf = uriToShare(activity, file)

        intent.setDataAndType(pdf, "application/pdf")
        // If no installed app handles application/pdf, startActivity throws
        // ActivityNotFoundException.
        activity.startActivity(intent)
    }

    private fun deleteDocument(uuid: UUID): WebResourceResponse {
        // The reply is 200 whatever Scan.deleteDocument does.
        Scan.deleteDocument(activity, baseDomain, uuid)
        return getResponse()("text/plain", null, HttpURLConnection.HTTP_OK)
    }

    private fun handleDocumentScanner(uri: Uri): WebResourceResponse {
        // Without permissions the scanner is not opened. The permission request is started and 405
        // is returned, so the page has to call again after the user answers.
        return if (Permissions.hasPermissions(activity)) {
            val type = (uri.getQueryParameter("type")) ?: ""
            activity.openDocumentScanner(type)
            getResponse()("text/plain", null, HttpURLConnection.HTTP_NO_CONTENT)
        } else {
            Permissions.requestPermissions(activity)
            getResponse()("text/plain", null, HttpURLConnection.HTTP_BAD_METHOD)
        }
    }

    private fun handleBiometricAvailability(): WebResourceResponse {
        val sharedPref = activity.getSharedPreferences(
            "TOPAL_CREDENTIALS", Context.MODE_PRIVATE
        )
        val password = sharedPref.getString("password", null)
        val json = JSONObject()
        // supports is true only for BIOMETRIC_SUCCESS with BIOMETRIC_STRONG; any other result,
        // such as no biometrics enrolled, gives false.
        json.put("supports", BiometricManager.from(activity).canAuthenticate(BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS)
        // has_secret depends only on the stored password, so a stored username without a password
        // gives false.
        json.put("has_secret", password != null)

        return getResponse()(
            "application/json", ByteArrayInputStream(json.toString().toByteArray()),
            HttpURLConnection.HTTP_OK
        )
    }


    private fun handleBiometricPrompt(uri: Uri): WebResourceResponse {
        val sharedPref = activity.getSharedPreferences(
            "TOPAL_CREDENTIALS", Context.MODE_PRIVATE
        )
        // Clearing ready before the prompt opens makes the result endpoint answer 205 until ready
        // is written as true again, so an earlier prompt's outcome is not read as this one's.
        with(sharedPref.edit()) {
            putBoolean("ready", false)
            apply()
        }
        // if we have username and password, store/update the secret
        val username: String?
        val password: String?
        if (uri.getQueryParameter("username") != null && uri.getQueryParameter("password") != null) {
            username = uri.getQueryParameter("username")
            password = uri.getQueryParameter("password")
        }
        // otherwise, get user credentials.
        else {
            username = sharedPref.getString("username", null)
            password = sharedPref.getString("password", null)
        }

        // Either value, or both, may be null here when nothing is stored.
        activity.openBiometricPrompt(username, password)
        return getResponse()("application/json", null, HttpURLConnection.HTTP_NO_CONTENT)
    }

    private fun handleBiometricResult(): WebResourceResponse {
        val sharedPref = activity.getSharedPreferences(
            "TOPAL_CREDENTIALS", Context.MODE_PRIVATE
        )

        val username = sharedPref.getString("username", null)
        val password = sharedPref.getString("password", null)
        val ready = sharedPref.getBoolean("ready", false)
        val success = sharedPref.getBoolean("success", false)
        // removeCredentials defaults to true when it has never been written.
        val removeCredentials = sharedPref.getBoolean("removeCredentials", true)

        val json = JSONObject()

        // while the biometric prompt is not ready yet (user action has not finished yet),
        // a separate HTTP response state is returned.
        if (ready) {
            // it was successful. Return username and password
            if (success) {
                json.put("password", password)
                json.put("username", username)
                // invalidate is true only when both stored values are missing, for example after
                // the invalidate endpoint has removed them.
                json.put("invalidate", username == null && password == null)
                return getResponse()(
                    "application/json", ByteArrayInputStream(
                        json.toString().toByteArray()
                    ), HttpURLConnection.HTTP_OK
                )
            }
            // send if credentials should be removed (if user authentication is invalidated)
            else {
                // A finished but unsuccessful prompt gets 405 with removeCredentials in the body.
                json.put("removeCredentials", removeCredentials)
                return getResponse()("application/json", ByteArrayInputStream(
                    json.toString().toByteArray()
                ), HttpURLConnection.HTTP_BAD_METHOD)
            }
        }
        // 205 means the prompt has not finished yet, and the page keeps polling.
        return getResponse()("application/json", null, HttpURLConnection.HTTP_RESET)
    }

    private fun handleBiometricInvalidate(): WebResourceResponse {
        val sharedPref = activity.getSharedPreferences(
            "TOPAL_CREDENTIALS", Context.MODE_PRIVATE
        )
        // removeCredentials is not removed, so its last value stays. ready is removed, so the
        // result endpoint answers 205 until a new prompt finishes.
        with(sharedPref.edit()) {
            remove("username")
            remove("password")
            remove("success")
            remove("ready")
            apply()
        }

        return getResponse()(
            "application/json", null,
            HttpURLConnection.HTTP_OK
        )
    }

    /**
     * Each call returns a new lambda. Statuses 200 and 204 get the reason "OK", 405 gets "No
     * permission" and any other status, such as 205, gets "Failed". The encoding is always UTF-8,
     * even for PDF streams.
     */
    private fun getResponse() =
        { mimeType: String, data: InputStream?, status: Int ->
            val reason = when (status) {
                HttpURLConnection.HTTP_OK -> "OK"
                HttpURLConnection.HTTP_NO_CONTENT -> "OK"
                HttpURLConnection.HTTP_BAD_METHOD -> "No permission"
                else -> "Failed"
            }

            WebResourceResponse(mimeType, "UTF-8", data).apply {
                setStatusCodeAndReasonPhrase(status, reason)
            }
        }

    /**
     * The authority must match a FileProvider declared for the app, and getUriForFile throws
     * IllegalArgumentException for a file outside that provider's configured paths.
     */
    fun uriToShare(context: Context, file: File): Uri {
        return FileProvider.getUriForFile(
            context,
            "ch.topal.app.provider",
            file
        )
    }
}
