/*
 * Stores the Ukrainian titles and action labels for the AI and code-from-site screens as
 * composable lambdas, each created once in an object and reused on every access.
 */
package ua.quanoren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsClaudeUi {
  /**
   * The two titles take no receiver, so they fit plain () -> Unit slots, unlike the RowScope
   * labels below.
   */
  internal val aiTitle: @Composable() (() -> Unit) = { Text("QuanoRen ШІ") }

  internal val codeTitle: @Composable() (() -> Unit) = { Text("Код з сайту") }

  internal val openClaudeLabel: @Composable() (RowScope.() -> Unit) = { Text("Відкрити claude.ai") }

  internal val pasteLabel: @Composable() (RowScope.() -> Unit) = { Text("Вставити") }

  internal val sendLabel: @Composable() (RowScope.() -> Unit) = { Text("Надіслати") }

  internal val retryLabel: @Composable() (RowScope.() -> Unit) = { Text("Спробувати ще") }

  internal val doneLabel: @Composable() (RowScope.() -> Unit) = { Text("Готово") }

  internal val closeLabel: @Composable() (RowScope.() -> Unit) = { Text("Закрити") }

  /**
   * Renders the same text as closeLabel, but the two are separate instances, so editing one does
   * not change the other.
   */
  internal val closeLabelAlt: @Composable() (RowScope.() -> Unit) = { Text("Закрити") }

  internal val browserLabel: @Composable() (RowScope.() -> Unit) = { Text("У браузері") }
}
