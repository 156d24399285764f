/*
 * Holds fixed composable lambdas as object fields, created once so every use shares the same
 * instance.
 */
package ua.quanoren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSetupScreen {
  /**
   * Warning text in bodyMedium style; the LazyItemScope receiver means it can only be placed as
   * lazy list item content.
   */
  internal val permissionsWarning: @Composable LazyItemScope.() -> Unit = { Text("Без цих дозволів тривога може не спрацювати. OnePlus/ColorOS агресивно вбиває фонові застосунки.", style = MaterialTheme.typography.bodyMedium) }

  /**
   * Label text for row content, using the default text style.
   */
  internal val openLabel: @Composable RowScope.() -> Unit = { Text("Відкрити") }
}
