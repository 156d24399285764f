package ua.quanoren.pipeline

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import ua.quanoren.App

/**
 * Receives FCM data messages and hands them to the Pipeline.
 */
class PushService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Notification-only messages carry no data map and are ignored.
        if (data.isEmpty()) return

        // Block until the pipeline has finished ingesting the payload;
        // failures are logged, not rethrown.
        runBlocking {
            // App.instance is used because the service and the pipeline run in one process.
            runCatching { App.instance.pipeline.ingestServer(data) }
                .onFailure { Log.e("QuanoRen", "push ingest failed", it) }
        }
    }

    /** Fresh registration token: subscribe to the topic again. */
    override fun onNewToken(token: String) {
        // The token itself is unused; only the topic subscription is renewed.
        Push.subscribe(this)
    }
}
