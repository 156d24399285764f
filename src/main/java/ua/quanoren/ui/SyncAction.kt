/*
 * Asks ServerApi to sync, then writes a status line into syncResult for display.
 */
package ua.quanoren.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ua.quanoren.App
import ua.quanoren.pipeline.ServerApi

internal class SyncAction(
    private val app: App,
    private val syncResult: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val n = ServerApi.sync(app)
        // A null count means failure; the text then uses lastError, or a fixed fallback when
        // lastError is null.
        syncResult.value = if (n != null) "OK, отримано: $n, нових: ${ServerApi.state.value.lastAdded}" else "Помилка: ${ServerApi.state.value.lastError ?: "адреса не задана"}"
    }
}
