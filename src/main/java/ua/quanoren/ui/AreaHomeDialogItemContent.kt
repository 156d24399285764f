package ua.quanoren.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ua.quanoren.pipeline.Area
import ua.quanoren.pipeline.AreaTree
import ua.quanoren.pipeline.Home
import ua.quanoren.pipeline.HomePlace

/**
 * Draws one row of the home area list: name, subtitle, and a click that picks the area as home.
 */
internal class AreaHomeDialogItemContent(
    private val items: List<Area>,
    private val onPick: (HomePlace) -> Unit,
    private val tree: AreaTree,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Change flags: two bits for the scope, two for the index.
        var dirty = changed
        sourceInformation(composer,
            "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // The scope bits are checked only when the caller left them unset; 0b0100 marks changed,
        // 0b0010 unchanged.
        if (changed and 0b0110 == 0) {
            dirty =
                dirty or if (composer.changed(scope)) 0b0100 else
                    0b0010
        }
        // The same check for the index, two bits higher: 0b00100000 changed, 0b00010000 unchanged.
        if (changed and 0b00110000 == 0) {
            dirty =
                dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // The row is skipped only when both inputs are known unchanged and the lowest bit of
        // changed is clear.
        if (composer.shouldExecute(
                    dirty and 0b10010011 != 0b10010010,
                    dirty and 0b1
                )
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Throws IndexOutOfBoundsException if index is outside items.
            val area: Area = items[index]
            composer.startReplaceGroup(-1290452018)
            sourceInformation(composer,
                "CN(a)*587@26763L53,585@26652L573:SettingsScreen.kt#bldlrb")
            val modifier =
                Modifier.fillMaxWidth()
            // The current home is read during drawing, so the bold state follows it.
            val cur = Home.current.value
            val sub =
                tree.subtitle(area)
            sourceInformationMarkerStart(composer, 1620943533,
                "CC(remember):SettingsScreen.kt#9igjgp")
            // The click lambda is rebuilt when onPick or the area changes, so it never holds a
            // stale area.
            val invalid = composer.changed(onPick) or
                    composer.changedInstance(area)
            var remembered = composer.rememberedValue()
            // Composer.Empty means nothing was stored yet, as on first composition.
            if (invalid || remembered == Composer.Empty) {
                val pick = {
                    onPick(HomePlace(area.id, area.name, area.lat!!, area.lon!!))
                }
                composer.updateRememberedValue(pick)
                remembered = pick
            }
            sourceInformationMarkerEnd(composer)
            Column(
                modifier.clickable(
                    onClick = remembered as () -> Unit).padding(vertical = 8.dp)
            ) {
                Text(
                    text = area.name,
                    fontWeight =
                        if (area.id == cur.id) FontWeight.Bold else FontWeight.Normal
                )
                Text(
                    text = sub,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // With unchanged inputs, the previous output of this row is kept.
            composer.skipToGroupEnd()
        }
    }
}
