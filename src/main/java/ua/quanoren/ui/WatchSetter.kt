/*
 * Passes each new watched set to setWatch, together with the held prefs, app and watch state.
 */
package ua.quanoren.ui

import androidx.compose.runtime.MutableState
import ua.quanoren.App
import ua.quanoren.Prefs

internal class WatchSetter(
    private val prefs: Prefs,
    private val app: App,
    private val watch: MutableState<Set<String>>,
) : (Set<String>) -> Unit {
    override fun invoke(set: Set<String>) = setWatch(prefs, app, watch, set)
}
