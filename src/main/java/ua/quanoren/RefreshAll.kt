/*
 * The refreshing flag is true only while the server sync runs and is cleared before the AI
 * request, so the indicator does not wait for the analysis.
 */
package ua.quanoren

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ua.quanoren.pipeline.ClaudeApi

/** «Оновити»: синхронізує фід із сервером, потім запитує свіжий AI-аналіз
 *  і показує тост із його станом. */
suspend fun refreshAll(
    app: App,
    refreshing: MutableState<Boolean>,
    ctx: Context,
) {
    refreshing.value = true
    syncServer(app)
    refreshing.value = false
    val aiResult = ClaudeApi.aiRefresh(app)
    // Unknown states show no toast; not_paired, unauthorized and network show the detail only when
    // it is non-blank, while busy falls back to a default text.
    val toast = when (aiResult.state) {
        "queued"         -> "Аналіз оновлюється…"
        "busy"           -> aiResult.detail.ifBlank { "Аналіз уже виконується" }
        "not_paired", "unauthorized", "network" -> aiResult.detail.takeIf { it.isNotBlank() }
        else             -> null
    }
    if (toast != null) Toast.makeText(ctx, toast, Toast.LENGTH_SHORT).show()
}
