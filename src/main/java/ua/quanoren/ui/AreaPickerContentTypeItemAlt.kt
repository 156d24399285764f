/*
 * Same lookup as AreaPickerContentTypeItem; a fractional index such as 2.7 is truncated to 2
 * before indexing.
 */
package ua.quanoren.ui

import ua.quanoren.pipeline.Area

internal class AreaPickerContentTypeItemAlt(
  private val contentType: (Any?) -> Any?,
  private val items: List<Area>,
) : (Any?) -> Any? {
  public override operator fun invoke(index: Any?): Any? =
      contentType(items[(index as Number).toInt()])
}
