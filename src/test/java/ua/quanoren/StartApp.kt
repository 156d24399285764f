package ua.quanoren

import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ua.quanoren.pipeline.ServerApi

/**
 * The start (stubs/start.sh), not part of the test run: the host's part only. The phone has had the
 * app installed for a day; the server address setting points at -Dquanoren.server; MainActivity
 * starts, the main looper runs until its first sync has finished, and the screen is saved.
 */
class StartApp : ScreenTest() {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as App
        // Installed a day ago.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime =
            System.currentTimeMillis() - 86_400_000L
        // Fails at once if the server address property is missing.
        app.prefs.serverUrl = System.getProperty("quanoren.server") ?: error("-Dquanoren.server not set")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits up to 60 s of real time for a first successful sync.
        Ui.until(60_000) { ServerApi.state.value.lastOkAt > 0 }
        // Lets the screen redraw with the synced data before it is captured.
        Ui.pump(2000)
        println("sync: ${ServerApi.state.value}")
        val shot = Ui.screenshot(activity.window.decorView, "target/screens/main.png")
        println("screenshot: ${File(shot.path).absolutePath}")
    }
}
