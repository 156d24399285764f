package ua.quanoren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * All entries are fixed texts with no captured state, so sharing one instance each is harmless.
 */
internal object ComposableSingletonsClaudeUi {
  /**
   * No receiver here, unlike the others, so this fits a plain content slot.
   */
  internal val `lambda$2127505289`: @Composable() (() -> Unit) = { Text("QuanoRen ШІ") }

  internal val `lambda$-669904837`: @Composable() (() -> Unit) = { Text("Код з сайту") }

  internal val `lambda$-743352429`: @Composable() (RowScope.() -> Unit) = { Text("Відкрити claude.ai") }

  internal val `lambda$-952550370`: @Composable() (RowScope.() -> Unit) = { Text("Вставити") }

  internal val `lambda$-1632933574`: @Composable() (RowScope.() -> Unit) = { Text("Надіслати") }

  internal val `lambda$224062398`: @Composable() (RowScope.() -> Unit) = { Text("Спробувати ще") }

  internal val `lambda$-1810044153`: @Composable() (RowScope.() -> Unit) = { Text("Готово") }

  /**
   * Same text as the next entry, but each is a separate instance.
   */
  internal val `lambda$-1519530913`: @Composable() (RowScope.() -> Unit) = { Text("Закрити") }

  internal val `lambda$-795687065`: @Composable() (RowScope.() -> Unit) = { Text("Закрити") }

  internal val `lambda$16215358`: @Composable() (RowScope.() -> Unit) = { Text("У браузері") }
}
