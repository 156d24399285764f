/*
 * Maps an index to a non-null key by applying key to the Area at that index.
 */
package ua.quanoren.ui

import ua.quanoren.pipeline.Area

internal class AreaPickerKeyItem(
  private val key: (Any?) -> Any,
  private val items: List<Area>,
) : (Any?) -> Any {
  public override operator fun invoke(index: Any?): Any =
      key(items[(index as Number).toInt()])
}
