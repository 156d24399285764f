/*
 * Watches the login WebView's navigations and, the first time OAuthCapture.extract finds a code
 * for the expected redirect, sets the shared captured flag and passes the code to onCode.
 */
package ua.quanoren.ui

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import ua.quanoren.pipeline.OAuthCapture

internal class WebLoginClient(
    private val redirect: String?,
    private val onCode: (String) -> Unit,
    private val captured: MutableState<Boolean>,
) : WebViewClient() {
    private fun check(u: String?): Boolean {
        if (captured.value || u == null) return false
        val code = OAuthCapture.extract(u, redirect) ?: return false
        captured.value = true
        onCode(code)
        return true
    }
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
        check(request.url.toString())
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // Page starts are checked as well as overridable navigations; once a code is taken, that
        // page stops loading.
        if (check(url)) view.stopLoading()
    }
}
