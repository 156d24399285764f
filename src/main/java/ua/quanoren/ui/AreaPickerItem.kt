/*
 * Draws one checkable area row in a lazy list, finding the area by index in items. The subtitle
 * comes from the area tree state. A click flips the area's id in the shared selection and then
 * hands the new set to onChange.
 */
package ua.quanoren.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ua.quanoren.pipeline.AreaTree
import ua.quanoren.pipeline.Area

internal class AreaPickerItem(
    private val items: List<Area>,
    private val onChange: (Set<AreaId>) -> Unit,
    private val tree: State<AreaTree>,
    private val current: MutableState<Set<AreaId>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * current is written before onChange is called, so the callback sees the updated selection and
     * not the old one.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Toggles the area in the current selection and reports the new set.
        AreaCheckRow(
            label = items[index].name,
            subtitle = tree.value.subtitle(items[index]),
            selected = items[index].id in current.value,
            onClick = {
                current.value =
                    if (items[index].id in current.value)
                        current.value - items[index].id
                    else
                        current.value + items[index].id
                onChange(current.value)
            },
        )
    }
}
