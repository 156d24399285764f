/*
 * Always yields null, so every input gets the same null result.
 */
package ua.quanoren.ui

internal val AreaPickerNullItem: (Any?) -> Void? = object : (Any?) -> Void? {
  override operator fun invoke(item: Any?): Nothing? = null
}
