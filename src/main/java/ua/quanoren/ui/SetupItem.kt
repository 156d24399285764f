/*
 * Immutable row model pairing title and hint with a nullable status flag and optional click
 * action.
 */
package ua.quanoren.ui

data class SetupItem(val title: String, val hint: String, val ok: Boolean?, val action: (() -> Unit)?)
