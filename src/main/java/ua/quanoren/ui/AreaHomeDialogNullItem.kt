/*
 * Ignores its argument and always returns null.
 */
package ua.quanoren.ui

internal val AreaHomeDialogNullItem: (Any?) -> Void? = {
    null
}
