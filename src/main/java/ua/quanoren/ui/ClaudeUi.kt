/*
 * Shows the Claude sign-in dialog, driven by a ClaudeFlow whose step value decides what is drawn.
 * In the Web step it shows a full-screen WebView; in every other step it shows an AlertDialog with
 * a spinner, a code field or a result. The WebView's client passes a captured code straight to
 * flow.sendCode. Choosing the browser opens Custom Tabs and switches the flow to Manual, where the
 * code is typed or filled from the clipboard. Retrying bumps a key that runs flow.start again.
 */
package ua.quanoren.ui

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ua.quanoren.App
import ua.quanoren.pipeline.OAuthCapture

/**
 * Окно «Вход в Claude»: вход во встроенном WebView, с ручным вводом кода
 * как запасным вариантом.
 */
@Composable
fun ClaudeLoginDialog(app: App, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Created once and kept across recompositions; its coroutines run in this composition's scope,
    // so they are cancelled when the dialog leaves composition.
    val flow = remember { ClaudeFlow(app, scope) }
    // Incremented only by the Retry button; each change restarts the LaunchedEffect below.
    var retryKey by remember { mutableIntStateOf(0) }
    var manual by remember { mutableStateOf("") }

    // Runs on first composition (key 0) and again after each retry, clearing any leftover typed
    // code before the flow restarts.
    LaunchedEffect(retryKey) {
        manual = ""
        flow.start()
    }

    // Read once into a local val so the when branches can smart-cast it and use url, text, ok and
    // retry, which a read of the mutable flow.step would not allow.
    val step = flow.step
    // While in Web, the full-screen WebLogin replaces the AlertDialog entirely. A failed Custom
    // Tabs launch is ignored, and the step still moves to Manual.
    if (step is Step.Web) {
        WebLogin(step.url, onCode = { flow.sendCode(it) }, onBrowser = {
            // Открываем страницу в Custom Tabs и переходим к ручному вводу кода.
            try { CustomTabsIntent.Builder().build().launchUrl(ctx, Uri.parse(step.url)) } catch (_: Throwable) {}
            flow.step = Step.Manual(step.url)
        }, onClose = onDismiss)
        return
    }
    // Outside taps and back presses do nothing while Busy, so the dialog cannot be closed
    // mid-request.
    AlertDialog(
        onDismissRequest = { if (step !is Step.Busy) onDismiss() },
        title = { Text("Вхід у Claude") },
        text = {
            when (step) {
                is Step.Busy -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    Text(step.text, modifier = Modifier.padding(start = 12.dp))
                }
                is Step.Manual -> {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Автовставка из буфера — только когда окно в фокусе и поле пустое.
                        val windowFocused = LocalWindowInfo.current.isWindowFocused
                        // Keyed on window focus, so returning from the browser reruns it and fills
                        // an empty field from the clipboard. A field that already holds text is
                        // never overwritten.
                        LaunchedEffect(windowFocused) {
                            if (windowFocused && manual.isBlank()) clipboardCode(ctx)?.let { manual = it }
                        }
                        Text("Увійдіть на claude.ai у браузері, скопіюйте код і поверніться — він вставиться сам.")
                        OutlinedButton(onClick = {
                            try { CustomTabsIntent.Builder().build().launchUrl(ctx, Uri.parse(step.url)) } catch (_: Throwable) {}
                        }) { Text("Відкрити сторінку входу") }
                        OutlinedTextField(
                            value = manual,
                            onValueChange = { manual = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Код") },
                            singleLine = true,
                        )
                        // Ручная вставка из буфера.
                        TextButton(onClick = { clipboardCode(ctx)?.let { manual = it } }) { Text("Вставити з буфера") }
                    }
                }
                is Step.Done -> Text((if (step.ok) "✅ " else "❌ ") + step.text)
                is Step.Web -> {}
            }
        },
        confirmButton = {
            when (step) {
                is Step.Manual -> TextButton(
                    onClick = { val c = manual.trim(); manual = ""; flow.sendCode(c) },
                    enabled = manual.isNotBlank(),
                ) { Text("OK") }
                is Step.Done -> if (step.retry && !step.ok) {
                    // Shown only when the result failed and allows a retry; bumping retryKey
                    // restarts the whole flow.
                    TextButton(onClick = { retryKey++ }) { Text("Повторити") }
                } else {
                    // Used both after success and after a failure that cannot be retried.
                    TextButton(onClick = onDismiss) { Text("Готово") }
                }
                else -> {}
            }
        },
        dismissButton = {
            if (step !is Step.Busy && !(step is Step.Done && step.ok)) {
                // Hidden while Busy and after success, where the confirm button already closes the
                // dialog.
                TextButton(onClick = onDismiss) { Text("Закрити") }
            }
        },
    )
}

/** Встроенный WebView на URL входа; по перехвату колбэка — отдаём код в onCode. */
@Composable
private fun WebLogin(url: String, onCode: (String) -> Unit, onBrowser: () -> Unit, onClose: () -> Unit) {
    // Recomputed only when url changes; it may be null, which WebLoginClient accepts.
    val redirect = remember(url) { OAuthCapture.redirectUri(url) }
    // Shared with WebLoginClient so that a code is handed over at most once while this WebLogin
    // stays in composition.
    val captured = remember { mutableStateOf(false) }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // safeDrawingPadding keeps the header and page clear of system bars, since the dialog
        // fills the whole screen.
        Column(
            Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).safeDrawingPadding(),
        ) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Вхід у Claude", modifier = Modifier.weight(1f).padding(start = 8.dp), fontWeight = FontWeight.Bold)
                TextButton(onClick = onBrowser) { Text("У браузері") }
                TextButton(onClick = onClose) { Text("Закрити") }
            }
            // The factory runs once per view, so a later change to url does not reload it; the
            // WebView is destroyed when it leaves composition.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { c ->
                    WebView(c).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // Разрешаем сторонние cookie для входа.
                        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                        webViewClient = WebLoginClient(redirect, onCode = onCode, captured = captured)
                        loadUrl(url)
                    }
                },
                onRelease = { it.destroy() },
            )
        }
    }
}

/** Скопированный код из буфера, если это похоже на код входа. */
private fun clipboardCode(ctx: Context): String? {
    // Returns null if no clipboard service is available.
    val cm = ctx.getSystemService(ClipboardManager::class.java) ?: return null
    // Only the first clip item is read, and any failure while reading it also gives null.
    val t = runCatching { cm.primaryClip?.getItemAt(0)?.coerceToText(ctx)?.toString() }
        .getOrNull()?.trim() ?: return null
    // Accepts 10 to 1024 characters with no whitespace that do not start with http. For example, a
    // 40-character token passes, while "abc def" or a copied https link is rejected.
    return if (t.length in 10..1024 && !t.any { it.isWhitespace() } && !t.startsWith("http")) t else null
}
