/*
 * Tests the biometric login through the /native endpoints that the web view client answers.
 * biometric_prompt opens a BiometricPrompt with credentials taken from its query, biometric_result
 * is polled for the outcome, biometric_available reports support and whether a secret is stored,
 * and biometric_invalidate drops that secret. Each test starts a fresh MainActivity, and
 * ShadowBiometricPrompt plays the sensor, whose answers are handled only after the main looper is
 * idled.
 */
package ch.melvelia.webcontainer

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import ch.melvelia.webcontainer.ui.web.NativePasswordStore
import ch.topal.app.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class BiometricTest {
    /**
     * Native endpoints sit under this path of the host that the web app is loaded from.
     */
    private val native = "https://staging.webapp.example/native"

    /** Opens the prompt and lets the sensor answer as [answer] does. */
    private fun MainActivity.prompt(query: String = "", answer: () -> Unit) {
        request("GET", "$native/biometric_prompt$query")
        answer()
        // Idling after answer() lets the sensor's answer reach the app before the caller reads
        // biometric_result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun supportFollowsTheDevice() {
        val activity = startApp().get()
        val device = Shadow.extract<ShadowBiometricManager>(
            activity.getSystemService(BiometricManager::class.java))
        device.setAuthenticatorType(BIOMETRIC_STRONG)

        // supports follows canAuthenticate for the strong authenticator set above; has_secret is
        // false because nothing has been stored on this fresh start.
        device.setCanAuthenticate(true)
        val json = activity.json("GET", "$native/biometric_available")
        assertTrue(json.getBoolean("supports"))
        assertFalse(json.getBoolean("has_secret"))

        device.setCanAuthenticate(false)
        assertFalse(activity.json("GET", "$native/biometric_available").getBoolean("supports"))
    }

    @Test
    fun promptOpensWithTheAppsTexts() {
        val activity = startApp().get()

        val answer = activity.request("GET", "$native/biometric_prompt?username=anna&password=secret")!!

        // 204 means the prompt was opened with no body to return; the credentials wait in the app
        // until the sensor answers.
        assertEquals(204, answer.statusCode)
        val prompt = ShadowBiometricPrompt.getCurrentPrompt()!!
        assertEquals(activity.getString(R.string.biometricScanTitle), prompt.title)
        assertEquals(activity.getString(R.string.miscCancel), prompt.negativeButtonText)
    }

    @Test
    fun resultWaitsForThePromptThenGivesTheCredentials() {
        val activity = startApp().get()

        // %2B and %25 are the percent-encoded + and %, so the password read back must be se+cret%
        // once decoded.
        activity.prompt("?username=anna&password=se%2Bcret%25") {
            // Polled while the prompt is still open, the result answers 205 instead of
            // credentials.
            assertEquals(205, activity.request("GET", "$native/biometric_result")!!.statusCode)
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        }

        val answer = activity.request("GET", "$native/biometric_result")!!
        assertEquals(200, answer.statusCode)
        val json = JSONObject(answer.body())
        assertEquals("anna", json.getString("username"))
        assertEquals("se+cret%", json.getString("password"))
        // invalidate is false after a successful authentication, and that success has stored the
        // secret, so has_secret turns true.
        assertFalse(json.getBoolean("invalidate"))
        assertTrue(activity.json("GET", "$native/biometric_available").getBoolean("has_secret"))
    }

    @Test
    fun promptOutcomes() {
        val activity = startApp().get()
        activity.prompt("?username=anna&password=secret") {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        }

        // without credentials in the request the stored ones are used
        activity.prompt { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        assertEquals("anna", activity.json("GET", "$native/biometric_result").getString("username"))

        // a finger that is not recognised: the prompt stays open for another try
        activity.prompt { ShadowBiometricPrompt.failCurrentSessionOnce() }
        // One failed try leaves the result at 205, the same as a prompt that nobody has answered
        // yet.
        assertEquals(205, activity.request("GET", "$native/biometric_result")!!.statusCode)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        // Success on that same prompt then gives 200, with no new prompt opened.
        assertEquals(200, activity.request("GET", "$native/biometric_result")!!.statusCode)

        // an error, such as a cancelled prompt: the credentials stay
        activity.prompt {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled")
        }
        val answer = activity.request("GET", "$native/biometric_result")!!
        // An error answers 405, and its body reports removeCredentials as false.
        assertEquals(405, answer.statusCode)
        assertFalse(JSONObject(answer.body()).getBoolean("removeCredentials"))
    }

    @Test
    fun invalidateRemovesTheCredentials() {
        val activity = startApp().get()
        activity.prompt("?username=anna&password=secret") {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        }

        // PUT biometric_invalidate answers 200 and drops the stored secret, as has_secret shows
        // below.
        assertEquals(200, activity.request("PUT", "$native/biometric_invalidate")!!.statusCode)

        assertFalse(activity.json("GET", "$native/biometric_available").getBoolean("has_secret"))
    }

    @Test
    fun passwordStoreKeepsItsValuesAndOpensTheKeyboard() {
        val controller = startApp()
        val activity = controller.get()
        val webView = webViewOf(activity)
        controller.windowFocusChanged(true)
        // The password store is the object that the activity registered on the web view as
        // NativeAndroidPasswordStore; the test calls its methods directly, as the page's
        // JavaScript would.
        val store = shadowOf(webView).getJavascriptInterface("NativeAndroidPasswordStore")
            as NativePasswordStore

        store.setUsername("anna")
        store.setPassword("secret")
        store.setLoginActionSheet(true)
        assertEquals("anna", store.getUsername())
        assertEquals("secret", store.getPassword())
        assertTrue(store.getLoginActionSheet())

        store.openKeyboard()
        val keyboard = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        assertTrue(shadowOf(keyboard).isSoftInputVisible)
    }
}
