/*
 * Shows a full-screen alarm for as long as AlarmController.active holds an AlarmInfo, and closes
 * itself once that value becomes null. The activity collects the controller's state in Compose and
 * passes the current info to AlarmScreen. Both the on-screen button and the volume keys call
 * AlarmController.stop, so acknowledging goes through the controller and the activity finishes
 * only in reaction to the state it publishes. The screen's background, heading and hint all switch
 * on info.silencedByDown.
 */
package ua.quanoren.alarm

import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ua.quanoren.ui.formatTime

/** Екран тривоги поверх блокування; кнопка і клавіші гучності підтверджують тривогу. */
class AlarmActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display from dimming or sleeping while this activity's window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            // Recomposes whenever the controller publishes a new value; null means there is no
            // active alarm.
            val info = AlarmController.active.collectAsState().value
            // Keying on the null check restarts the effect only when the alarm appears or clears,
            // not on every new AlarmInfo, so finish runs once after any stop call clears the
            // state.
            LaunchedEffect(info == null) { if (info == null) finish() }
            // Draws nothing in the null frame that comes before finish takes effect.
            if (info != null) AlarmScreen(info) { AlarmController.stop(this) }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Consumes both volume keys: returning true stops the system from changing the volume, and
        // the alarm is stopped instead. All other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            AlarmController.stop(this)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}

@Composable
private fun AlarmScreen(info: AlarmInfo, onAck: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(if (info.silencedByDown) Color(0xFF1B5E20) else Color(0xFFB71C1C))
            .safeDrawingPadding()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The weighted inner column takes the height left over after the button and scrolls, so
        // long text or many notes cannot push the button off screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(32.dp))
            Text(
                text = if (info.silencedByDown) "ЦІЛЬ ЗБИТО" else "ТРИВОГА",
                color = Color.White,
                fontSize = 48.sp,
                fontWeight = FontWeight.Black,
            )
            // Each note gets its own line under the heading; an empty list adds nothing.
            info.downNotes.forEach { note ->
                Spacer(Modifier.height(8.dp))
                Text(
                    text = note,
                    color = Color(0xFFC8E6C9),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(16.dp))
            Text(info.title, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(24.dp))
            Text(info.text, color = Color.White, fontSize = 22.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
            Text(
                text = "${formatTime(info.ts)} · ${info.channel}",
                color = Color(0xFFFFCDD2),
                fontSize = 16.sp,
            )
            // The extra block appears only when more is non-empty; its count comes from
            // channels.size, while the listed lines come from more.
            if (info.more.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "Підтверджено ${info.channels.size} каналами. Також:",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Shows only the last four entries of more; with six entries, the third through
                // the sixth appear.
                info.more.takeLast(4).forEach {
                    Text(text = it, color = Color.White, fontSize = 16.sp, textAlign = TextAlign.Center)
                }
            }
            Spacer(Modifier.height(24.dp))
            Text(
                text = if (info.silencedByDown) "🔕 Сирену вимкнено: ціль збито" else "Кнопка гучності — вимкнути тривогу",
                color = Color.White,
                fontSize = 18.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
        }
        Spacer(Modifier.height(12.dp))
        // This full-width, 96 dp button runs the same stop path as the volume keys.
        Button(
            onClick = onAck,
            modifier = Modifier
                .fillMaxWidth()
                .height(96.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.White,
                contentColor = Color(0xFFB71C1C),
            ),
        ) { Text("Я в курсі", fontSize = 24.sp, fontWeight = FontWeight.Bold) }
    }
}
