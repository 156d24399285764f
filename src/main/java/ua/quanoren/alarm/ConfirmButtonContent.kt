package ua.quanoren.alarm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Вміст кнопки підтвердження на екрані тривоги.
internal val confirmButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "ЗРОЗУМІВ",
        fontWeight = FontWeight.Black,
        fontSize = 32.sp,
    )
}
