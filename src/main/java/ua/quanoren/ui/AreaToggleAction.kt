/*
 * Zero-argument callback that, when invoked, passes onChange, the shared selection state and this
 * area's id to toggleAreaId.
 */
package ua.quanoren.ui

import androidx.compose.runtime.MutableState
import ua.quanoren.pipeline.Area

internal class AreaToggleAction(
    private val area: Area,
    private val onChange: (Set<String>) -> Unit,
    private val currentState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        toggleAreaId(onChange, currentState, area.id)
    }
}
