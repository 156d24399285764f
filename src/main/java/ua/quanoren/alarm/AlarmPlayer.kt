package ua.quanoren.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import ua.quanoren.App
import ua.quanoren.R

/**
 * Dedicated alarm output on STREAM_ALARM with its own volume level, independent of the
 * ringer/media. The phrase TTS is synthesized to a cache WAV and played only when Ukrainian
 * is available; otherwise only the siren sounds. Volume is restored when playback stops.
 */
object AlarmPlayer {

    val ukrainianTts = MutableStateFlow<Boolean?>(null)
    val playing = MutableStateFlow(false)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var tts: TextToSpeech? = null
    private val pending = HashMap<String, (Boolean) -> Unit>()

    private var player: MediaPlayer? = null
    private var job: Job? = null
    private var vibJob: Job? = null
    private var focus: AudioFocusRequest? = null
    private var savedVolume: Int? = null
    /**
     * Starts at -1 so that no level counts as a volume-down before setVolume has run.
     */
    private var volumeSetTo = -1            // the exact level we set; drops below it = user pressed volume-down
    private var volumeReceiver: BroadcastReceiver? = null

    // USAGE_ALARM, never USAGE_NOTIFICATION_*: the ringer slider must not touch it.
    private val attrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    fun warmUpTts(ctx: Context) {
        if (tts != null) return
        var engine: TextToSpeech? = null
        engine = TextToSpeech(ctx.applicationContext) { status ->
            val e = engine ?: return@TextToSpeech
            if (status != TextToSpeech.SUCCESS) { ukrainianTts.value = false; return@TextToSpeech }
            val r = e.setLanguage(Locale.forLanguageTag("uk-UA"))
            // setLanguage returns a negative code when the language is missing or unsupported.
            // Null here still means the engine hasn't reported yet.
            ukrainianTts.value = r >= 0
            e.setAudioAttributes(attrs)
            e.setSpeechRate(0.95f)
            e.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) = finish(utteranceId, true)
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) = finish(utteranceId, false)
                override fun onError(utteranceId: String?, errorCode: Int) = finish(utteranceId, false)
            })
        }
        tts = engine
    }

    private fun finish(id: String?, ok: Boolean) {
        // The callback is removed under the lock, so a late or repeated onDone/onError for the
        // same id runs it at most once. Unknown or null ids are dropped.
        val cb = synchronized(pending) { id?.let { pending.remove(it) } } ?: return
        cb(ok)
    }

    private const val VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION"
    private const val EXTRA_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE"
    private const val EXTRA_STREAM_VALUE = "android.media.EXTRA_VOLUME_STREAM_VALUE"

    fun start(ctx: Context, phrase: String) {
        Log.i("QuanoRen", "alarm sound start: $phrase")
        val c = ctx.applicationContext
        val prefs = App.instance.prefs
        // Whatever is still running from an earlier start or preview is torn down first, so two
        // players or vibration timers never overlap.
        job?.cancel(); vibJob?.cancel(); releasePlayer()
        setVolume(c, prefs.alarmVolumePct)
        requestFocus(c)
        warmUpTts(c)
        playing.value = true
        val limitMs = prefs.alarmSoundLimitS * 1000L
        if (prefs.vibrationEnabled) {
            vibrate(c)
            // The waveform repeats forever (repeat index 0), so with a limit set only this cancel
            // stops the vibration.
            if (limitMs > 0) vibJob = scope.launch { delay(limitMs); vibrator(c).cancel() }
        }
        // Turning the alarm stream down while it plays stops the alarm.
        // Watched only here, never for previews.
        watchVolumeDown(c)
        // The phrase is synthesized first; then two sirens and the voice repeat. Without a
        // synthesized file the phrase is spoken directly.
        job = scope.launch {
            suspend fun ring() {
                val phraseFile = if (prefs.ttsEnabled) synthesize(c, phrase) else null
                while (isActive) {
                    repeat(2) { play(c, sirenUri(c)) }
                    if (prefs.ttsEnabled && phrase.isNotBlank()) {
                        if (phraseFile != null) play(c, Uri.fromFile(phraseFile))
                        else speakDirect(phrase)
                        delay(300)
                    }
                }
            }
            // With no limit the loop runs until stop() cancels the job. The audio setup is then
            // released by stop rather than here.
            if (limitMs <= 0) { ring(); return@launch }
            // Rings until the limit expires, then releases the player and the audio setup.
            withTimeoutOrNull(limitMs) { ring() }
            Log.i("QuanoRen", "alarm sound auto-off after ${limitMs / 1000}s")
            releasePlayer()
            releaseAudio(c)
        }
    }

    /**
     * Speak a short informational line through the alarm channel, queued after anything
     * already being spoken. No siren, no vibration. Skipped while an alarm is sounding and
     * silent on a device without Ukrainian TTS.
     */
    fun speakInfo(ctx: Context, text: String) {
        val c = ctx.applicationContext
        warmUpTts(c)
        // An active job covers both an alarm and a running preview, so info lines never talk over
        // them.
        if (job?.isActive == true) return
        if (ukrainianTts.value == true) tts?.speak(text, TextToSpeech.QUEUE_ADD, null, "info-${System.nanoTime()}")
    }

    /** One-shot playback that restores the volume afterwards. */
    fun preview(ctx: Context, volumePct: Int, phrase: String) {
        val c = ctx.applicationContext
        // A live alarm owns the volume, focus and player, and a preview would cancel its job.
        if (AlarmController.active.value != null) return // never stomp a live alarm
        job?.cancel(); releasePlayer()
        setVolume(c, volumePct); requestFocus(c); warmUpTts(c)
        playing.value = true
        job = scope.launch {
            try {
                play(c, sirenUri(c))
                if (App.instance.prefs.ttsEnabled) {
                    val f = synthesize(c, phrase)
                    if (f != null) play(c, Uri.fromFile(f)) else speakDirect(phrase)
                }
            } finally {
                // This runs on normal end or cancellation. When an alarm or a newer preview has taken
                // over, its own setup is left in place.
                if (AlarmController.active.value == null && job === coroutineContext[Job]) releaseAudio(c)
            }
        }
    }

    fun stop(ctx: Context) {
        val c = ctx.applicationContext
        job?.cancel(); job = null
        vibJob?.cancel(); vibJob = null
        releasePlayer()
        tts?.stop()
        vibrator(c).cancel()
        releaseAudio(c)
    }

    /** Dismiss the alarm when the user turns the alarm channel down — only ever wired to the
     * alarm stream, so phone calls, music and notifications are untouched. */
    private fun watchVolumeDown(ctx: Context) {
        // Only one receiver is ever registered. unwatchVolume clears it so the next start can
        // register again.
        if (volumeReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                if (i.getIntExtra(EXTRA_STREAM_TYPE, -1) != AudioManager.STREAM_ALARM) return
                // The level is read from the audio service itself, not from the broadcast extras.
                val now = runCatching { audio(c).getStreamVolume(AudioManager.STREAM_ALARM) }
                    .getOrDefault(-1)
                // Below what we set means the user acted — we never set it lower ourselves.
                if (now in 0 until volumeSetTo) AlarmController.stop(c)
            }
        }
        ContextCompat.registerReceiver(
            ctx, receiver, IntentFilter(VOLUME_CHANGED), ContextCompat.RECEIVER_EXPORTED
        )
        volumeReceiver = receiver
    }

    private fun unwatchVolume(ctx: Context) {
        // Unregistering a receiver that is not registered throws, so the error is ignored.
        volumeReceiver?.let { runCatching { ctx.unregisterReceiver(it) } }
        volumeReceiver = null
    }

    private fun releaseAudio(ctx: Context) {
        unwatchVolume(ctx)
        restoreVolume(ctx)
        focus?.let { audio(ctx).abandonAudioFocusRequest(it) }
        focus = null
        playing.value = false
    }

    private fun sirenUri(ctx: Context): Uri =
        Uri.parse("android.resource://${ctx.packageName}/${R.raw.siren}")

    /** Plays one source to completion. Released even if the coroutine is cancelled. */
    private suspend fun play(ctx: Context, uri: Uri) {
        try {
            suspendCancellableCoroutine<Unit> { cont ->
                val mp = MediaPlayer().also { player = it }
                mp.setAudioAttributes(attrs)
                mp.setDataSource(ctx, uri)
                // The isActive guards stop a second resume if both completion and error fire, or
                // if either fires after cancellation.
                mp.setOnCompletionListener { if (cont.isActive) cont.resume(Unit) }
                // Returning true marks the error as handled, so the completion listener is not
                // also invoked.
                mp.setOnErrorListener { _, _, _ -> if (cont.isActive) cont.resume(Unit); true }
                mp.prepare()
                mp.start()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("QuanoRen", "playback failed: $uri", e)
            // The pause after a failure keeps a broken source from spinning the ring loop without
            // delay.
            delay(2_000)
        } finally {
            releasePlayer()
        }
    }

    /** Synthesizes the phrase to a cache wav. Null when TTS is unavailable. */
    private suspend fun synthesize(ctx: Context, phrase: String): java.io.File? {
        if (phrase.isBlank()) return null
        // Wait briefly for the engine to come up (first launch).
        withTimeoutOrNull(5_000) { while (ukrainianTts.value == null) delay(100) }
        val e = tts ?: return null
        if (ukrainianTts.value != true) return null
        val out = java.io.File(ctx.cacheDir, "phrase.wav")
        val id = "synth-${System.nanoTime()}"
        val ok = withTimeoutOrNull(10_000) {
            suspendCancellableCoroutine<Boolean> { cont ->
                synchronized(pending) { pending[id] = { ok -> if (cont.isActive) cont.resume(ok) } }
                if (e.synthesizeToFile(phrase, android.os.Bundle(), out, id) != TextToSpeech.SUCCESS)
                    // A synchronous rejection produces no progress callback, so it is completed
                    // here to avoid waiting out the 10 s timeout.
                    finish(id, false)
            }
        } == true
        // A successful callback with an empty file still counts as unavailable, and the caller
        // falls back to speakDirect.
        return if (ok && out.length() > 0) out else null
    }

    private suspend fun speakDirect(phrase: String) {
        val e = tts ?: return
        if (ukrainianTts.value != true) return
        val id = "speak-${System.nanoTime()}"
        withTimeoutOrNull(15_000) {
            suspendCancellableCoroutine<Unit> { cont ->
                synchronized(pending) { pending[id] = { _ -> if (cont.isActive) cont.resume(Unit) } }
                e.speak(phrase, TextToSpeech.QUEUE_FLUSH, null, id)
                // On cancellation, for example from stop or the sound limit, the engine's speech
                // is halted so it doesn't continue after the alarm.
                cont.invokeOnCancellation { e.stop() }
            }
        }
    }

    private fun releasePlayer() {
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
    }

    private fun audio(ctx: Context) = ctx.getSystemService(AudioManager::class.java)

    private fun setVolume(ctx: Context, pct: Int) {
        val am = audio(ctx)
        // Only the first call saves the level. Back-to-back starts or previews keep the user's
        // original level, and restoreVolume clears it so the next call saves afresh.
        if (savedVolume == null) savedVolume = am.getStreamVolume(AudioManager.STREAM_ALARM)
        val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        // A stored 0 still coerces to 1: the alarm must never be mute.
        val target = ((pct.coerceIn(1, 100) * max) / 100.0).roundToInt().coerceIn(1, max)
        volumeSetTo = target
        // A rejected volume change is logged, not thrown.
        runCatching { am.setStreamVolume(AudioManager.STREAM_ALARM, target, 0) }
            .onFailure { Log.w("QuanoRen", "alarm volume", it) }
    }

    private fun restoreVolume(ctx: Context) {
        val v = savedVolume ?: return
        savedVolume = null
        runCatching { audio(ctx).setStreamVolume(AudioManager.STREAM_ALARM, v, 0) }
    }

    private fun requestFocus(ctx: Context) {
        // One transient focus request is held per session. releaseAudio abandons it and clears it
        // to null.
        if (focus != null) return
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attrs).build()
        audio(ctx).requestAudioFocus(req)
        focus = req
    }

    private fun vibrator(ctx: Context): Vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ctx.getSystemService(VibratorManager::class.java).defaultVibrator
        else @Suppress("DEPRECATION") ctx.getSystemService(Vibrator::class.java)

    /** Repeating alarm vibration pattern. */
    private fun vibrate(ctx: Context) {
        // The pattern alternates off and on in ms: 0 wait, 1000 on, 500 off, 1000 on, 500 off,
        // 2000 on, 800 off. Then it loops from index 0.
        val effect = VibrationEffect.createWaveform(longArrayOf(0, 1000, 500, 1000, 500, 2000, 800), 0)
        val v = vibrator(ctx)
        // Alarm usage is passed through VibrationAttributes from API 33 and through
        // AudioAttributes before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            v.vibrate(
                effect,
                VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM)
            )
        } else v.vibrate(effect, attrs)
    }
}
