package ua.quanoren.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.*
import ua.quanoren.pipeline.Area

/**
 * Draws one checkable row of the area picker for the area at index.
 */
internal class AreaPickerItemContent(
  private val items: List<Area>,
  private val onChange: (Set<String>) -> Unit,
  private val currentState: MutableState<Set<String>>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
  public override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
      // Change flags: two bits for the scope, two for the index.
      var dirty = changed
      sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
      // The scope bits are checked only when the caller left them unset; 0b0100 means changed.
      if ((changed and 0b0110) == 0) {
         dirty = dirty or (if (composer.changed(scope)) 0b0100 else 0b0010)
      }
      // The same for the index: 0b00100000 changed, 0b00010000 unchanged.
      if ((changed and 0b00110000) == 0) {
         dirty = dirty or (if (composer.changed(index)) 0b00100000 else 0b00010000)
      }
      if (composer.shouldExecute((dirty and 0b10010011) != 0b10010010, dirty and 0b1)) {
        if (isTraceInProgress()) {
           traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        }
         val area: Area = items[index]
         composer.startReplaceGroup(1812266283)
         sourceInformation(composer, "CN(a)*387@18018L16,387@17975L59:SettingsScreen.kt#bldlrb")
        // Two ids get a fixed label in place of the area name.
        val name: String =
             when (area.id) {
               "kyiv" -> "\u0412\u0435\u0441\u044c \u041a\u0438\u0457\u0432"
               "kyiv_oblast" -> "\u0412\u0441\u044f \u041a\u0438\u0457\u0432\u0449\u0438\u043d\u0430"
               else -> area.name
             }
        // The check mark reflects whether this id is in the current selection.
        val selected: Boolean = area.id in areaPickerCurrent(currentState)
        sourceInformationMarkerStart(composer, 1582486250, "CC(remember):SettingsScreen.kt#9igjgp")
        // The toggle action is rebuilt when onChange or the area changes.
        val invalid = composer.changed(onChange) or composer.changedInstance(area)
        var remembered = composer.rememberedValue()
        // Composer.Empty means nothing was stored yet, as on first composition.
        if (invalid || remembered == Composer.Empty) {
            remembered = AreaToggleAction(area, onChange, currentState)
            composer.updateRememberedValue(remembered)
        }
        val onToggle: () -> Unit = remembered as () -> Unit
        sourceInformationMarkerEnd(composer)
         AreaCheckRow(
            name,
            null,
            selected,
            onToggle,
            composer,
            48
         )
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
