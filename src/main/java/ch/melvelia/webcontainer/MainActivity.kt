/*
 * Hosts a WebView page shell, launches the ML Kit document scanner, and puts saved login
 * credentials behind a strong-biometric prompt. onCreate sets up the WebView, registers the
 * scanner result launcher, wires the biometric callback and generates an authentication-bound
 * AES/CBC key in AndroidKeyStore. openBiometricPrompt stores the given username and password in
 * fields, initializes a cipher with that key and shows the prompt. The callback then writes flags
 * and, on success, the credentials into the private "TOPAL_CREDENTIALS" preferences. onCreate must
 * run before either public method, since every lateinit it uses is set there.
 */
package ch.melvelia.webcontainer

import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import ch.melvelia.webcontainer.ui.scans.Scan
import ch.melvelia.webcontainer.ui.web.AssetWebViewClient
import ch.topal.app.R
import ch.topal.app.databinding.ActivityMainBinding
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import java.nio.charset.Charset
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.util.concurrent.Executor
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * These are file-level rather than per-instance, so each onCreate reassigns them and the most
 * recently created activity's values are the ones used.
 */
private lateinit var executor: Executor

private lateinit var biometricPrompt: BiometricPrompt
private lateinit var promptInfo: BiometricPrompt.PromptInfo

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var webView: WebView
    private lateinit var scannerLauncher: ActivityResultLauncher<IntentSenderRequest>

    /**
     * These hold values from openBiometricPrompt until the success callback reads them; when both
     * are null, the callback falls back to the stored preferences.
     */
    private var _username: String? = null
    private var _password: String? = null

    private fun generateSecretKey(keyGenParameterSpec: KeyGenParameterSpec): SecretKey {
        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        keyGenerator.init(keyGenParameterSpec)
        return keyGenerator.generateKey()
    }

    /**
     * AndroidKeyStore needs no load parameter, hence null. If nothing exists under the alias,
     * getKey returns null and the cast throws.
     */
    private fun getSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")

        // Before the keystore can be accessed, it must be loaded.
        keyStore.load(null)
        return keyStore.getKey("TOPAL_KEY", null) as SecretKey
    }

    /**
     * The transformation has to match the block mode and padding declared in the key spec built in
     * onCreate (CBC, PKCS7), or cipher init fails.
     */
    private fun getCipher(): Cipher {
        val transformation = "AES/CBC/PKCS7Padding"
        return Cipher.getInstance(transformation)
    }

    /**
     * Only InvalidKeyException is turned into a null result; any other cipher exception propagates
     * to the caller.
     */
    private fun encryptSecretInformation(password: String, secretKey: SecretKey): ByteArray? {
        val cipher = getCipher()
        try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            return cipher.doFinal(password.toByteArray(Charset.defaultCharset()))
        } catch (err: InvalidKeyException) {
            Log.e("TOPAL_TAG", "Key is invalid.")
        }
        return null
    }

    /**
     * A key rejected at init gives null; other exceptions from doFinal, such as bad padding,
     * propagate.
     */
    private fun decryptSecretInformation(password: ByteArray, key: SecretKey): String? {
        val cipher = getCipher()
        try {
            cipher.init(Cipher.DECRYPT_MODE, key)
            return cipher.doFinal(password).toString()
        } catch (err: InvalidKeyException) {
            Log.e("TOPAL_TAG", "Key is invalid.")
        }
        return null
    }

    /**
     * Each resume fires a focus event inside the page so its scripts can react. onCreate always
     * runs first, so webView is set by then.
     */
    override fun onResume() {
        super.onResume()
        webView.loadUrl("javascript:window.dispatchEvent(new Event('focus'));")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.binding = DataBindingUtil.setContentView(this, R.layout.activity_main)
        this.webView = this.binding.webView

        webView.settings.setSupportZoom(false)
        webView.webViewClient = AssetWebViewClient(this, webView, this.binding.progressBar)

        // Result launchers have to be registered before the activity starts, hence here. Non-OK
        // results such as a cancel are ignored, and a null result or missing PDF writes nothing.
        scannerLauncher = registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) {
            if (it.resultCode == RESULT_OK) {
                val result = GmsDocumentScanningResult.fromActivityResultIntent(it.data)
                result?.pdf?.let {pdf-> Scan.writePDF(this, pdf) }
            }
        }

        // biometric prompt

        executor = ContextCompat.getMainExecutor(this)
        biometricPrompt = BiometricPrompt(this, executor, object :
            BiometricPrompt.AuthenticationCallback() {
            // An error, including the negative button, marks the flow ready with success false and
            // keeps the stored credentials.
            override fun onAuthenticationError(errorCode: Int,
                                               errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                Log.e("TOPAL_TAG","Error Authenticate")
                getSharedPreferences("TOPAL_CREDENTIALS", MODE_PRIVATE).edit().apply {
                    putBoolean("success", false)
                    putBoolean("removeCredentials", false)
                    putBoolean("ready", true)
                    apply()
                }
            }

            // Example: after openBiometricPrompt("a", "b"), "a" and "b" are saved. If both fields
            // were null, the stored pair is read and written back unchanged. If only one is null,
            // that key is removed, because putString with null acts as a removal.
            override fun onAuthenticationSucceeded(
                result: BiometricPrompt.AuthenticationResult) {
                val sharedPreferences = getSharedPreferences("TOPAL_CREDENTIALS", MODE_PRIVATE)
                // Without fresh credentials, keep the stored ones
                if (_password == null && _username == null) {
                    _username = sharedPreferences.getString("username", null)
                    _password = sharedPreferences.getString("password", null)
                }
                sharedPreferences.edit().apply {
                    putString("password", _password)
                    putString("username", _username)
                    putBoolean("success", true)
                    putBoolean("ready", true)
                    apply()
                }
            }

            // A rejected attempt while the prompt stays open clears ready and sets
            // removeCredentials.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                Log.e("TOPAL_TAG","Authenticate Failed")
                getSharedPreferences("TOPAL_CREDENTIALS", MODE_PRIVATE).edit().apply {
                    putBoolean("success", false)
                    putBoolean("removeCredentials", true)
                    putBoolean("ready", false)
                    apply()
                }

            }
        })

        // Restricting to BIOMETRIC_STRONG lets authenticate accept a CryptoObject. Without
        // device-credential fallback, the builder requires a negative button.
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(resources.getString(R.string.biometricScanTitle))
            .setNegativeButtonText(resources.getString(R.string.miscCancel))
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .build()

        // The key needs user authentication for each use and becomes invalid when a new biometric
        // is enrolled; its CBC/PKCS7 settings pair with getCipher.
        val keyGenParameterSpec = KeyGenParameterSpec.Builder(
            "TOPAL_KEY",
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
        .setUserAuthenticationRequired(true)
        .setInvalidatedByBiometricEnrollment(true)
        .build()
        // Only InvalidAlgorithmParameterException is caught, for example on a device without a
        // secure lock screen; the activity then continues without a new key.
        try {
            generateSecretKey(keyGenParameterSpec)
        } catch (err: InvalidAlgorithmParameterException) {
            Log.e("TOPAL_TAG", "Key could not be generated.")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * The type goes unchanged to Scan.launch; the PDF comes back through the scannerLauncher
     * callback registered in onCreate.
     */
    fun openDocumentScanner(type: String) {
        Scan.launch(this, scannerLauncher, type)
    }

    /**
     * The fields are assigned before authenticate, so the success callback saves exactly these
     * values. Running on Dispatchers.Main keeps the prompt on the main thread.
     */
    fun openBiometricPrompt(username: String?, password: String?) {
        CoroutineScope(Dispatchers.Main).launch {
            val cipher = getCipher()
            val secretKey = getSecretKey()
            _username = username
            _password = password

            // Because the key requires authentication, this initialized cipher is handed to the
            // prompt wrapped in a CryptoObject, which only a strong-biometric success unlocks.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)

            biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
        }
    }
}
