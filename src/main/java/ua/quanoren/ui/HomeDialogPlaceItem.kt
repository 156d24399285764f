/*
 * Shows one home place as a full-width clickable line of text in a lazy list. The place whose id
 * matches the value of Home.current is shown in bold.
 */
package ua.quanoren.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ua.quanoren.pipeline.Home
import ua.quanoren.pipeline.HomePlace

internal class HomeDialogPlaceItem(
    private val items: List<HomePlace>,
    private val onPick: (HomePlace) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws.
        val place = items[index]
        // remember is keyed on onPick and place, so the same click handler is reused across
        // recompositions until either of them changes.
        Text(
            place.name,
            fontWeight = if (place.id == Home.current.value.id) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.fillMaxWidth().clickable(onClick = remember(onPick, place) { HomeDialogPlaceClick(onPick, place) }).padding(vertical = 10.dp),
        )
    }
}
