/*
 * Builds a setup checklist screen that shows whether the permissions, system exemptions and server
 * links needed for critical alarms are in place, and offers a button to open the matching settings
 * page. Small top-level helpers each query one system state, and criticalSetupMissing combines the
 * notification, full-screen and battery checks. SetupScreen collects several state flows plus a
 * refresh counter, rebuilds the card list whenever any of them change, and renders each entry
 * through SetupCard. buildServerItems reads current flow values directly to build the connection
 * cards. buildItems builds the permission cards, whose actions open settings through startSafe or
 * the notification permission launcher.
 */
package ua.quanoren.ui

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import ua.quanoren.App
import ua.quanoren.alarm.AlarmPlayer
import ua.quanoren.alarm.Notifications
import ua.quanoren.listener.Guard
import ua.quanoren.pipeline.Push
import ua.quanoren.pipeline.ServerApi
import ua.quanoren.pipeline.ServerState

/** Інтент на системну сторінку «Про застосунок». */
fun appDetails(ctx: Context): Intent =
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))

/** Запускає перший інтент, який система змогла відкрити. */
fun startSafe(ctx: Context, vararg intents: Intent) {
    // Tries the intents in the given order and stops at the first one that starts. runCatching
    // absorbs any exception from startActivity, such as no activity handling the intent, so if
    // every intent fails nothing opens and no error is shown. With no intents it does nothing.
    // addFlags changes the caller's intent object itself, and NEW_TASK lets a non-Activity context
    // start an activity.
    for (intent in intents) {
        if (runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess) break
    }
}

/** Чи дозволено показувати сповіщення (на Android 13+ потрібен дозвіл). */
fun notificationsPermitted(ctx: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

/** Чи виданий повноекранний дозвіл (на Android 14+ перевіряємо дійсно). */
fun fullScreenPermitted(ctx: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || Notifications.manager(ctx).canUseFullScreenIntent()

/** Чи вимкнено оптимізацію батареї (система не «душитиме»). */
fun batteryExempt(ctx: Context): Boolean =
    ctx.getSystemService(PowerManager::class.java)
        .isIgnoringBatteryOptimizations(ctx.packageName)

/** Чи бракує критичних дозволів: сповіщень, повноекранної тривоги або винятку з оптимізації батареї. */
fun criticalSetupMissing(ctx: Context): Boolean =
    !notificationsPermitted(ctx) || !fullScreenPermitted(ctx) || !batteryExempt(ctx)

/**
 * Entry point of the screen. It has no parameters besides the modifier; every state comes from
 * singletons, the system or the current context.
 */
@Composable
fun SetupScreen(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current

    // Лічильник оновлень: змушує перерахувати системні перевірки після
    // повернення на екран (тоді ж гарантуємо критичний канал) або після
    // відповіді на запит дозволу.
    var refresh by remember { mutableIntStateOf(0) }
    // Runs on every resume, including the first one. Permission states are not observable flows,
    // so bumping refresh changes the remember key and re-runs the checks after the user comes back
    // from a settings page. The critical channel is ensured first so that checks which read it see
    // it. The empty onPauseOrDispose is required by the API.
    LifecycleResumeEffect(Unit) {
        Notifications.ensureCriticalChannel(ctx)
        refresh++
        onPauseOrDispose {}
    }

    // Чи доступний український голос для озвучення.
    val ttsState by AlarmPlayer.ukrainianTts.collectAsState()

    // Лончер для POST_NOTIFICATIONS (Android 13+).
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { refresh++ }

    // Стани, від яких залежать картки сервера.
    val serverState by ServerState.state.collectAsState()
    // These flows are collected only so that their changes become remember keys. The builder
    // functions read the .value fields directly, so the values seen there match the ones that
    // triggered the rebuild.
    val pushSubscribed by Push.subscribed.collectAsState()
    val apiHealth by ServerApi.state.collectAsState()

    // Картки перераховуються при зміні будь-якого з цих станів.
    val items = remember(refresh, ttsState, serverState, pushSubscribed, apiHealth) {
        // Server cards come first and permission cards follow. The notification card's action
        // launches the permission request, and the launcher callback bumps refresh whether access
        // was granted or denied.
        buildServerItems(ctx) + buildItems(ctx, ttsState) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // The list takes the full size of the given modifier, with 12 dp padding and 8 dp gaps between
    // entries.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A fixed composable entry is placed before all the cards and does not depend on any
        // state.
        item(content = ComposableSingletonsSetupScreen.permissionsWarning)
        // No keys are supplied, so entries are tracked by position, and a change in the number of
        // cards shifts the identity of the later ones.
        items(items) { SetupCard(it) }
    }
}

@Composable
private fun SetupCard(item: SetupItem) {
    Card {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The three-state ok field drives the marker: true means done, false means checked and
            // failing, and null means unknown or impossible to check.
            Text(
                when (item.ok) {
                    true -> "✅"
                    false -> "❌"
                    null -> "👉"
                },
                style = MaterialTheme.typography.titleLarge,
            )
            Column(
                Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp),
            ) {
                Text(item.title, fontWeight = FontWeight.Bold)
                Text(item.hint, style = MaterialTheme.typography.bodySmall)
            }

            // Кнопку показуємо, лише якщо є дія і пункт ще не виконано.
            if (item.action != null && item.ok != true) {
                // Cards with ok == null still show the button, so cards that cannot be checked,
                // such as autostart, always offer their action.
                OutlinedButton(onClick = item.action) { Text("Виправити") }
            }
        }
    }
}

/**
 * A thin wrapper so that both server cards format elapsed time the same way.
 */
private fun agoText(ms: Long): String = formatAgoShort(ms)

/** Картки стану зв'язку: сервер, push і пряме API. */
private fun buildServerItems(ctx: Context): List<SetupItem> {
    // The time is captured once, so both server "ago" texts and the 30-minute API window all use
    // the same instant.
    val now = System.currentTimeMillis()
    val svCurrent = ServerState.state.value

    // A non-null problem text wins over every other state and becomes the card's hint directly.
    val problem = Guard.serverProblem(now)
    return buildList {

        // false — є проблема, null — ще жодного разу не підключалися.
        val serverOk: Boolean? = when {
            // Order matters: a reported problem marks the card failed even if no connection has
            // ever succeeded, and only without a problem does a never-connected state give the
            // unknown null.
            problem != null -> false
            !ServerState.connectedOnce() -> null
            else -> true
        }
        add(
            SetupItem(
                title = "Сервер",
                hint = problem ?: if (!ServerState.connectedOnce()) {
                    "Ще не підключено (очікуємо Firebase і сервер)"
                } else {
                    "Telegram: ${svCurrent.telegram ?: "—"}; останній зв'язок ${agoText(now - svCurrent.lastSeenAt)}"
                },
                ok = serverOk,
                action = null,
            )
        )

        // The nullable subscription flag maps straight onto ok: true means subscribed, false means
        // the subscription failed, and null means push is not configured in this build.
        val subscribed = Push.subscribed.value
        add(
            SetupItem(
                title = "Push (Firebase)",
                hint = when (subscribed) {
                    true -> "Підписано на quanoren-hostomel"
                    false -> "Помилка підписки: ${Push.error.value ?: "невідомо"}"

                    // Без google-services.json push не налаштовано.
                    null -> "Не налаштовано: у збірці немає google-services.json"
                },
                ok = subscribed,
                action = null,
            )
        )

        // Пряме API — статус із ServerApi
        val api = ServerApi.state.value
        // A blank server URL turns the API card into "disabled", and apiOk stays null no matter
        // what state ServerApi holds.
        val apiUrlSet = App.instance.prefs.serverUrl.isNotBlank()
        val apiHint = when {
            !apiUrlSet -> "Вимкнено: адреса сервера не задана"
            // An error with no success ever recorded shows the failure. Once any success exists,
            // the last-sync time is shown and a later error is only appended.
            api.lastError != null && api.lastOkAt == 0L -> "Не вдалося: ${api.lastError}"
            api.lastOkAt == 0L -> "Ще не синхронізувалося"
            else -> "Остання синхронізація ${agoText(now - api.lastOkAt)}" +
                (api.lastError?.let { "; остання помилка: $it" } ?: "")
        }
        // Без адреси або без жодної спроби стан невідомий; інакше —
        // чи була вдала синхронізація за останні 30 хвилин.
        val apiOk: Boolean? = if (apiUrlSet && (api.lastOkAt != 0L ||
                api.lastError != null)
        ) {
            // Example: lastOkAt 10 minutes ago gives 600000 < 1800000, so true; 45 minutes ago
            // gives false. With only an error and lastOkAt 0 the result is false, not null.
            api.lastOkAt > 0 && (now - api.lastOkAt) < 30 * 60 * 1000L
        } else {
            null
        }

        // The arguments are positional: title, hint, ok, then a null action, so this card never
        // shows a button.
        add(
            SetupItem(
                "Дозавантаження з сервера (API)", apiHint, apiOk, null
            )
        )
    }
}

/**
 * Every check here is evaluated once at build time; the trailing lambda of each SetupItem is its
 * button action.
 */
private fun buildItems(
    ctx: Context,
    ttsState: Boolean?,
    requestNotif: () -> Unit
): List<SetupItem> {
    // The notification manager is needed here only for the Do Not Disturb access check.
    val mgr = Notifications.manager(ctx)
    // This URI targets this package on settings pages that accept one.
    val pkgUri = Uri.parse("package:${ctx.packageName}")

    return buildList {

        // 1. Дозвіл показувати повідомлення.
        add(
            SetupItem(
                "Показ сповіщень", "Дозвіл POST_NOTIFICATIONS",
                notificationsPermitted(ctx)
            ) {
                // Below Android 13, notificationsPermitted is always true, so the button is
                // hidden; the guard keeps the permission request to versions that define it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestNotif()
            }
        )

        // 2. Повноекранна тривога на Android 14+.
        add(
            SetupItem(
                title = "Повноекранна тривога",
                hint = "Екран тривоги поверх блокування",
                ok = fullScreenPermitted(ctx)
            ) {
                // Below Android 14, fullScreenPermitted is true, so the action only matters where
                // the dedicated settings page exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // If the dedicated full-screen page cannot open, the general app details page
                    // is used as a fallback.
                    startSafe(
                        ctx,
                        Intent(
                            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkgUri
                        ),
                        appDetails(ctx)
                    )
                }
            }
        )

        // 3. Доступ до «Не турбувати».
        add(
            SetupItem(
                title = "Доступ до «Не турбувати»",
                hint = "Щоб критична тривога проходила крізь режим «Не турбувати»",
                ok = mgr.isNotificationPolicyAccessGranted
            ) {
                // Only one intent is given, so if it fails no page opens.
                startSafe(
                    ctx,
                    Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                )
            }
        )

        // 4. Дозволити в «Не турбувати» (необов'язково).
        // Позначка лише тоді, коли критичний канал справді обходить «Не турбувати».
        add(
            SetupItem(
                title = "Дозволити в «Не турбувати» (необов'язково)",
                hint = "Тривога й так звучить у «Не турбувати» як будильник. " +
                    "Для надійності: «Не турбувати» → Дозволені застосунки → " +
                    "QuanoRenMobile",
                ok = if (Notifications.criticalBypassesDnd(ctx)) true else null
            ) {
                // The channel is ensured before opening its settings, because the last fallback
                // intent refers to the stored critical channel id.
                Notifications.ensureCriticalChannel(ctx)

                // Пробуємо по черзі: пріоритети «Не турбувати»,
                // загальні налаштування «Не турбувати»,
                // налаштування критичного каналу.
                startSafe(
                    ctx,
                    Intent("android.settings.ZEN_MODE_PRIORITY_SETTINGS"),
                    Intent("android.settings.ZEN_MODE_SETTINGS"),
                    Intent(
                        Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                    )
                        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                        .putExtra(
                            Settings.EXTRA_CHANNEL_ID,
                            App.instance.prefs.criticalChannelId
                        )
                )
            }
        )

        // 5. Вимкнути оптимізацію батареї.
        add(
            SetupItem(
                title = "Без оптимізації батареї",
                hint = "Система не присипляє застосунок",
                ok = batteryExempt(ctx)
            ) {
                // The request dialog for this package is tried first, then the general list of
                // battery optimization settings.
                startSafe(
                    ctx,
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        pkgUri
                    ),
                    Intent(
                        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                    )
                )
            }
        )

        // 6. Фонова робота не обмежена (Android 9+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Below Android 9 the card is not added at all, so the card count differs by OS
            // version.
            add(
                SetupItem(
                    title = "Фонова робота не обмежена",
                    hint = "Налаштування → Батарея → Дозволити фонову активність",
                    ok = !ctx.getSystemService(ActivityManager::class.java)
                        .isBackgroundRestricted
                ) {
                    // There is no direct intent for this setting here, so the button opens the app
                    // details page.
                    startSafe(ctx, appDetails(ctx))
                }
            )
        }

        // 7. Український голос для озвучення.
        add(
            SetupItem(
                title = "Український голос",
                hint = "Для озвучення («Гостомель, зниження, 500 метрів»)",
                ok = ttsState
            ) {
                // The voice data install page is tried first, then the text-to-speech settings.
                // When ttsState is null or false the button stays visible.
                startSafe(
                    ctx,
                    Intent("android.speech.tts.engine.INSTALL_TTS_DATA"),
                    Intent("com.android.settings.TTS_SETTINGS")
                )
            }
        )

        // 8. Автозапуск на ColorOS — стан перевірити неможливо.
        add(
            SetupItem(
                title = "Автозапуск (ColorOS)",
                hint = "Налаштування → Застосунки → QuanoRenMobile → " +
                    "Автозапуск: увімкнути; " +
                    "Використання батареї → " +
                    "Дозволити фонову активність",
                ok = null
            ) {
                // Because ok is always null, this button is always shown.
                startSafe(ctx, appDetails(ctx))
            }
        )

        // 9. Закріпити в недавніх — лише підказка, без дії.
        add(
            SetupItem(
                title = "Закріпити в недавніх",
                hint = "Відкрийте список недавніх застосунків, " +
                    "натисніть ⋮ на картці QuanoRenMobile → «Заблокувати»",
                ok = null,
                action = null
            )
        )
    }
}
