/*
 * Stores fixed Ukrainian labels for install, update and check-for-updates as composable lambdas,
 * created once in an object and shared by every caller.
 */
package ua.quanoren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAboutScreen {
  /**
   * The RowScope receiver lets the lambda fill row-scoped content slots directly; the body never
   * uses the scope.
   */
  internal val installLabel: @Composable() (RowScope.() -> Unit) = { Text("Встановити") }

  internal val updateLabel: @Composable() (RowScope.() -> Unit) = { Text("Оновити") }

  internal val checkUpdatesLabel: @Composable() (RowScope.() -> Unit) = { Text("Перевірити оновлення") }
}
