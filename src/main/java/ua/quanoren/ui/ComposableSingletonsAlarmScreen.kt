package ua.quanoren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope receiver matches button-style content slots; this label takes no state.
 */
internal object ComposableSingletonsAlarmScreen {
  internal val `lambda$-2019686936`: @Composable() (RowScope.() -> Unit) = { Text("Спробувати ще") }
}
