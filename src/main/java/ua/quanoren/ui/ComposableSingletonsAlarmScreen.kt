/*
 * Stores one Ukrainian "try again" label as a shared composable lambda that takes a RowScope
 * receiver.
 */
package ua.quanoren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAlarmScreen {
  internal val retryLabel: @Composable() (RowScope.() -> Unit) = { Text("Спробувати ще") }
}
