package ua.quanoren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The suppressions let this object reference internal members and keep its backtick-quoted
 * property names past the naming lint.
 */
@Suppress(
    "INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "UNUSED_ANONYMOUS_PARAMETER",
    "UNUSED_VARIABLE", "UNUSED_PARAMETER", "ktlint:standard:property-naming",
)
internal object ComposableSingletonsSetupScreen {
  /**
   * Each lambda is held in a property, so composition reuses the same instance rather than
   * allocating a new one on every recomposition.
   */
  internal val `lambda$489577243`: @Composable LazyItemScope.() -> Unit = { Text("Без цих дозволів тривога може не спрацювати. OnePlus/ColorOS агресивно вбиває фонові застосунки.", style = MaterialTheme.typography.bodyMedium) }

  internal val `lambda$-254341706`: @Composable RowScope.() -> Unit = { Text("Відкрити") }
}
