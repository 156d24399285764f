package ua.quanoren.pipeline

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Client side of server push delivery.
 *
 * The app subscribes to the FCM TOPIC. When no Firebase app is configured,
 * subscribing does nothing beyond resetting the state to null.
 */
object Push {
    /** FCM topic the app subscribes to. */
    const val TOPIC = "quanoren-hostomel"

    /** Subscribe state: null until FCM answers, or while unconfigured. */
    val subscribed = MutableStateFlow<Boolean?>(null)

    /** Message of the exception from the last subscribe attempt, if any. */
    val error = MutableStateFlow<String?>(null)

    /**
     * True once at least one FirebaseApp exists; subscribe checks this first because
     * FirebaseMessaging.getInstance fails without a default app.
     */
    fun configured(ctx: Context): Boolean = FirebaseApp.getApps(ctx).isNotEmpty()

    /** Subscribes to TOPIC and records the outcome in [subscribed] and [error]. */
    fun subscribe(ctx: Context) {
        // Unconfigured leaves error untouched, so a message from an earlier attempt can remain.
        if (!configured(ctx)) {
            subscribed.value = null
            return
        }
        // The listener runs later, so subscribed stays at its previous value until the task
        // completes.
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC).addOnCompleteListener { t ->
            subscribed.value = t.isSuccessful
            // On success the exception is null, which clears any earlier error.
            error.value = t.exception?.message
            if (t.isSuccessful) Log.i("QuanoRen", "FCM subscribed to $TOPIC")
            else Log.w("QuanoRen", "FCM subscribe failed", t.exception)
        }
    }
}
