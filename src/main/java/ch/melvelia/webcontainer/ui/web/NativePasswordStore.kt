/*
 * Keeps a username, a password and an action-sheet flag in fields that page JavaScript can read
 * and overwrite through the @JavascriptInterface methods once an instance is added to the WebView.
 * The values start from the constructor arguments. The page can also ask for the soft keyboard of
 * the WebView's window.
 */
package ch.melvelia.webcontainer.ui.web

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebView

class NativePasswordStore(
    val webView: WebView,
    var storedUserName: String?,
    var storedPassword: String?,
    var storedLoginActionSheet: Boolean,

    ) {
    @JavascriptInterface
    fun getPassword(): String? {
        return storedPassword
    }

    @JavascriptInterface
    fun setPassword(newPassword: String?) {
        storedPassword = newPassword
    }

    @JavascriptInterface
    fun getUsername(): String? {
        return storedUserName
    }

    @JavascriptInterface
    fun setUsername(newUserName: String?) {
        storedUserName = newUserName
    }

    @JavascriptInterface
    fun setLoginActionSheet(newState: Boolean) {
        storedLoginActionSheet = newState
    }

    @JavascriptInterface
    fun getLoginActionSheet(): Boolean {
        return storedLoginActionSheet
    }

    @JavascriptInterface
    fun openKeyboard() {
        val imm = webView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // This toggles the keyboard, so a call while the keyboard is already showing can hide it
        // instead.
        imm.toggleSoftInputFromWindow(webView.applicationWindowToken, InputMethodManager.SHOW_FORCED, 0)
    }
}
