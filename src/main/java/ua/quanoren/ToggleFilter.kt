package ua.quanoren

import androidx.compose.runtime.MutableState

/**
 * Function object binding app and filter so toggleFilter can be passed as a (String) -> Unit.
 */
internal class ToggleFilter(private val app: App, private val filter: MutableState<Set<String>>) : (String) -> Unit {
    override fun invoke(it: String) = toggleFilter(app, filter, it)
}
