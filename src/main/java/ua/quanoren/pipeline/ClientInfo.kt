package ua.quanoren.pipeline

import ua.quanoren.App
import java.net.HttpURLConnection

// Identifies this client to the server: a per-install device id, a platform tag and the app version.
object ClientInfo {
    /**
     * Sets headers on an unopened connection, so call before connecting.
     */
    fun apply(c: HttpURLConnection) {
        val app = App.instance
        c.setRequestProperty("X-QuanoRen-Device", Pairing.deviceId(app))
        c.setRequestProperty("X-QuanoRen-Platform", "android")
        c.setRequestProperty("X-QuanoRen-Version", "1.1.11")
    }
}
