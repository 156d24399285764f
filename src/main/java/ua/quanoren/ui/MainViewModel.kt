/*
 * Combines recent stored messages, home, the area tree, watched points and alert settings, and
 * recomputes the list whenever any of them emits. Each message gets checked highlight ranges and a
 * personal alert level, and entries of kind news or offregion are dropped. The work runs on
 * Dispatchers.Default and is kept as a StateFlow that starts empty.
 */
package ua.quanoren.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ua.quanoren.App
import ua.quanoren.pipeline.AlertPolicy
import ua.quanoren.pipeline.Areas
import ua.quanoren.pipeline.Home
import ua.quanoren.pipeline.PlaceAlert

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as App

    // Тонкое представление: считаем подсветку и уровень и показываем как результат
    val messages: StateFlow<List<MessageUi>> = combine(
        app.db.messages().observeRecent(500),
        Home.current,
        Areas.tree,
        Areas.watchedPoints,
        app.prefs.alertSettings
    ) { list, home, tree, watched, _ ->
        val watchedIds = watched.filter { app.prefs.placeAlert(it) != PlaceAlert.OFF }
        // The missile-zone check only counts watched points whose place setting is not OFF.
        val missile: (List<String>) -> Boolean = { ids -> AlertPolicy.inMissileZone(ids, home.id, watchedIds, tree) }
        list.map { e ->
            val a = e.analysis
            // Drops spans that fall outside the text or are empty; for example, start 3 and end 3
            // is removed, so the ranges below never overrun the text.
            val spans = a.spans.filter { it.start >= 0 && it.end <= e.text.length && it.start < it.end }
            val ranges = spans.map { it.start until it.end }
            val level = AlertPolicy.personalLevel(
                a = a,
                missileSetting = { app.prefs.missileAlert(it) },
                home = home.id,
                tree = tree,
                missileZone = missile,
                setting = { app.prefs.placeAlert(it) }
            )
            MessageUi(e, a, ranges, level)
        }.filter { it.kind != "news" && it.kind != "offregion" }
    }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Deletion runs on the IO dispatcher, and the emptied table then reaches the list through the
     * observed flow.
     */
    fun clearAll() { viewModelScope.launch(Dispatchers.IO) { app.db.messages().deleteAll() } }

    fun testAlarm() { viewModelScope.launch { app.pipeline.testAlarm() } }
}
