/*
 * Single Compose activity: each creation enables edge-to-edge drawing, restarts Guard, asks for
 * the notification permission on Android 13 and later when it is missing, then shows MainScreen.
 */
package ua.quanoren

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import ua.quanoren.listener.Guard
import ua.quanoren.ui.notificationsPermitted

class MainActivity : ComponentActivity() {
    /**
     * Registered as a field, before the activity starts, as the result API requires; the callback
     * is empty, so a denial is not handled here.
     */
    private val notifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge: вміст малюється під системними барами.
        enableEdgeToEdge()
        // Переплановуємо вартового на відкритті
        Guard.start(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !notificationsPermitted(this)
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent { MainScreen() }
    }
}
