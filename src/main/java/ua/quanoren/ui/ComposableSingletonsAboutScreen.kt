package ua.quanoren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label is stored once in an object val, so every recomposition passes the same lambda
 * instance instead of allocating a new one.
 */
internal object ComposableSingletonsAboutScreen {
  internal val `lambda$-444060728`: @Composable() (RowScope.() -> Unit) = { Text("Встановити") }

  internal val `lambda$-1092653498`: @Composable() (RowScope.() -> Unit) = { Text("Оновити") }

  internal val `lambda$1163249287`: @Composable() (RowScope.() -> Unit) = { Text("Перевірити оновлення") }
}
