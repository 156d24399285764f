/*
 * Builds the About screen as a scrolling column of cards: app and server info, updates, service
 * health and the watched Telegram channels. AboutScreen loads the server's channel list and a
 * local map of last message times per channel at the same time, using produceState. For each row
 * it uses the server timestamp when there is one and the local value otherwise. ServicesCard reads
 * shared StateFlows from ServerState, ServerApi and Push and reduces each service to working,
 * failing or unknown. UpdateCard follows Updater.state and starts checks and downloads on its own
 * coroutine scope. The login dialog is driven by one local flag, which both the openLogin argument
 * and a tap on a non-working AI entry can set.
 */
package ua.quanoren.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.quanoren.App
import ua.quanoren.pipeline.Push
import ua.quanoren.pipeline.ServerApi
import ua.quanoren.pipeline.ServerChannel
import ua.quanoren.pipeline.ServerState
import ua.quanoren.pipeline.Updater
import ua.quanoren.pipeline.openTelegram

@Composable
fun AboutScreen(
    modifier: Modifier = Modifier,
    openLogin: Boolean = false,
    onLoginOpened: () -> Unit = {},
) {
    val context = LocalContext.current
    val app = context.applicationContext as App
    // The flag lives only in this composition, so it starts as false again whenever AboutScreen
    // re-enters composition.
    var login by remember { mutableStateOf(false) }
    // The effect is keyed on openLogin and reruns only when that value changes. If a caller resets
    // its flag to false after onLoginOpened, the effect runs again but does nothing, and the
    // dialog stays under the control of the local flag.
    LaunchedEffect(openLogin) {
        if (openLogin) {
            login = true
            onLoginOpened()
        }
    }

    // This has three states: null means still loading, a non-empty list means the server answered,
    // and an empty list means ServerApi.channels returned null or no channels. The channel card
    // treats an empty list as the server being unavailable.
    val channels: List<ServerChannel>? by produceState<List<ServerChannel>?>(initialValue = null) {
        value = ServerApi.channels(app) ?: emptyList()
    }
    // The loader runs on the IO dispatcher. Until it finishes, the map is empty, so channel rows
    // without a server timestamp show "no messages yet".
    val localLast by produceState(initialValue = mapOf<String, Long>()) {
        value = withContext(Dispatchers.IO) { LastPerChannelLoader(app)() }
    }
    // The time is read once per composition, so the relative "ago" texts update only when the
    // screen recomposes.
    val now = System.currentTimeMillis()
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("QuanoRenMobile", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text("Версія 1.1.11")
                val rulesVer = app.prefs.rulesVersion
                Text(
                    "Правила сервера: ${rulesVer.ifBlank { "ще невідомо" }}",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "Сервер: ${app.prefs.serverUrl.ifBlank { "не задано" }}",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "Доповнює офіційний застосунок «Повітряна тривога», а не замінює його.",
                    style = MaterialTheme.typography.bodySmall,
                )
                val handler = LocalUriHandler.current
                // Only the URL part gets the link colour and underline, but the whole Text below
                // is clickable and opens the same address.
                val credit = buildAnnotatedString {
                    append("Дані тривог отримані з сервісу «Повітряна тривога» ")
                    withStyle(
                        SpanStyle(
                            color = MaterialTheme.colorScheme.primary,
                            textDecoration = TextDecoration.Underline,
                        )
                    ) {
                        append("https://www.ukrainealarm.com/")
                    }
                    append(" 🇺🇦")
                }
                Text(
                    credit,
                    modifier = Modifier.clickable {
                        handler.openUri("https://www.ukrainealarm.com/")
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        UpdateCard(app)

        ServicesCard(app) { login = true }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Канали", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // The delegated property is copied to a local so that the null check in the when
                // branches can smart-cast it.
                val list = channels
                when {
                    list == null -> Text("Завантажую з сервера…")
                    list.isNotEmpty() -> {
                        Text("Сервер спостерігає:", style = MaterialTheme.typography.bodySmall)
                        list.forEach { ch ->
                            val u = ch.username.removePrefix("@").trim()
                            val l = ch.link.ifBlank { if (u.isNotEmpty()) "https://t.me/$u" else "" }
                            val mark = if (ch.ok) "" else "⚠️ "
                            ChannelRow(
                                name = "$mark${ch.name}",
                                last = ch.lastTs ?: localLast[ch.name],
                                handle = if (u.isNotEmpty()) "@$u" else l.removePrefix("https://"),
                                link = l,
                                now = now,
                            )
                        }
                    }
                    // Сервер не дав каналів — показуємо те, що відомо локально
                    else -> {
                        Text("Сервер недоступний — канали з'являться після з'єднання.",
                            style = MaterialTheme.typography.bodySmall)
                        // In the fallback, rows come only from the local map, with no handle or
                        // link, so they show a time but cannot be tapped.
                        localLast.forEach { (name, ts) ->
                            ChannelRow(name = name, last = ts, handle = "", link = "", now = now)
                        }
                    }
                }
            }
        }

    }
    // The dialog sits outside the scrolling Column. Its dismiss callback clears the flag, which
    // removes it from composition.
    if (login) ClaudeLoginDialog(app) { login = false }
}


@Composable
private fun ServicesCard(app: App, onLogin: () -> Unit) {
    val s by ServerState.state.collectAsState()
    val sync by ServerApi.state.collectAsState()
    val pushSubscribed by Push.subscribed.collectAsState()
    val now = System.currentTimeMillis()
    fun ago(ts: Long): String = formatAgoShort(now - ts)
    // Сервер (API) — онлайн, якщо успішна синхронізація була не пізніше 30 хв тому
    val serverOk: Boolean? = when {
        // A success within the last 30 minutes wins even if an error is also recorded. For
        // example, a success 10 minutes ago is true. A success 40 minutes ago with lastError set
        // is false. A success 40 minutes ago with no error is null, meaning unknown.
        sync.lastOkAt > 0 && now - sync.lastOkAt < 30 * 60_000 -> true
        sync.lastError != null -> false
        else -> null
    }
    // After at least one success, the detail shows its age and appends the last error if there is
    // one. Otherwise it shows the error or says no sync has happened yet.
    val serverDetail = if (sync.lastOkAt > 0) {
        "синхронізація ${ago(sync.lastOkAt)}" + (sync.lastError?.let { "; помилка: $it" } ?: "")
    } else {
        sync.lastError?.let { "недоступний: $it" } ?: "ще не синхронізувався"
    }
    // Telegram: "ok" — працює, порожньо — невідомо
    val tgOk: Boolean? = when (s.telegram) {
        "ok" -> true
        // Only "ok" counts as working. Null or an empty string is unknown, and any other value is
        // shown as failing.
        null, "" -> null
        else -> false
    }
    // Parenthesised segments and the whitespace before them are removed, so "ok (abc)" becomes
    // "ok". If nothing is left, the raw telegram status is shown, or "невідомо" when that is null.
    val tgDetail = s.detail.replace(Regex("""\s*\([^)]*\)"""), "").ifBlank { s.telegram ?: "невідомо" }
    // Claude: "online" або "ok" — працює
    val aiOk: Boolean? = when (s.claude) {
        "online", "ok" -> true
        "" -> null
        else -> false
    }
    // Only an exactly empty claude status counts as unknown above; a whitespace-only value is
    // shown as failing. Here, though, isBlank picks the "not reported yet" text for both.
    val aiDetail = s.claudeDetail.ifBlank {
        if (s.claude.isBlank()) "сервер ще не повідомив статус" else s.claude
    }

    // The Push row appears only when there is a problem: it is dropped by listOfNotNull when
    // subscribed is true. A false value shows "помилка підписки", and null shows "не налаштовано".
    val entries = listOfNotNull(
        Triple("Сервер (API)", serverOk, serverDetail),
        Triple("Telegram на сервері", tgOk, tgDetail),
        Triple("QuanoRen ШІ", aiOk, aiDetail),
        if (pushSubscribed == true) null else Triple(
            "Push (Firebase)", pushSubscribed,
            if (pushSubscribed == false) "помилка підписки" else "не налаштовано",
        ),
    )
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Сервіси", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            entries.forEach { (name, ok, detail) ->
                // «QuanoRen ШІ», що не працює, відкриває вхід по тапу
                val aiTap = name == "QuanoRen ШІ" && ok != true
                Column(
                    modifier = if (aiTap) Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onLogin)
                    else Modifier,
                ) {
                    // The nullable Boolean maps to three marks: true is a check mark, false is a
                    // cross, and null is a neutral circle.
                    val mark = when (ok) {
                        true -> "✅ "
                        false -> "❌ "
                        null -> "⚪ "
                    }
                    Text("$mark$name", fontWeight = FontWeight.Bold)
                    Text(detail, style = MaterialTheme.typography.bodySmall)
                    if (aiTap) Text(
                        "Натисніть, щоб авторизувати",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Рядок каналу: тап відкриває канал у Telegram, нижче — час останнього повідомлення
 * і хендл каналу.
 */
@Composable
private fun ChannelRow(name: String, last: Long?, handle: String, link: String, now: Long) {
    val context = LocalContext.current
    // A blank link leaves the plain Modifier, so the row has no click handler.
    val tap = if (link.isNotBlank()) Modifier.clickable { openTelegram(context, link) } else Modifier
    Column(modifier = tap.fillMaxWidth()) {
        Text(name, fontWeight = FontWeight.Bold)
        // A known time is shown as the formatted timestamp followed by its short relative age in
        // parentheses, both computed from the now value passed in by the caller.
        val ls = last?.let { "${formatTime(it)} (${formatAgoShort(now - it)})" }
            ?: "ще не було повідомлень"
        Text(ls, style = MaterialTheme.typography.bodySmall)
        if (handle.isNotBlank()) {
            Text(
                handle,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun UpdateCard(app: App) {
    // This scope is tied to the card's composition, so a check or download launched from the
    // buttons is cancelled if the card leaves composition.
    val scope = rememberCoroutineScope()
    val st by Updater.state.collectAsState()
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Оновлення", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            when (val s = st) {
                is Updater.State.Idle ->
                    Text("Встановлено 1.1.11", style = MaterialTheme.typography.bodySmall)
                is Updater.State.Checking ->
                    Text("Перевіряю…", style = MaterialTheme.typography.bodySmall)
                is Updater.State.UpToDate ->
                    Text("✅ У вас остання версія (1.1.11)", style = MaterialTheme.typography.bodySmall)
                is Updater.State.Failed ->
                    Text("❌ ${s.text}", style = MaterialTheme.typography.bodySmall)
                is Updater.State.Available -> {
                    Text("Доступна версія ${s.r.version}", fontWeight = FontWeight.Bold)
                    if (s.r.notes.isNotBlank()) {
                        Text(s.r.notes, style = MaterialTheme.typography.bodySmall)
                    }
                    // A new DownloadUpdate is created with the current Available state and invoked
                    // inside the launched coroutine.
                    Button(onClick = { scope.launch { DownloadUpdate(app, s)() } }) { Text("Оновити") }
                }
                is Updater.State.Downloading -> {
                    // Progress is treated as a fraction: 0.456 shows 45%, because toInt truncates,
                    // and the same value drives the progress bar.
                    Text("Завантажую ${s.r.version}… ${(s.progress * 100).toInt()}%", style = MaterialTheme.typography.bodySmall)
                    LinearProgressIndicator(progress = { s.progress }, modifier = Modifier.fillMaxWidth())
                }
                is Updater.State.Ready -> {
                    Text("Версія ${s.r.version} завантажена", style = MaterialTheme.typography.bodySmall)
                    Button(onClick = { Updater.install(app, s.file) }) { Text("Встановити") }
                }
            }
            // The check button is hidden while a download or check is running, so it cannot start
            // a second one during those states. It is shown in every other state, including Ready
            // and Available.
            if (st !is Updater.State.Downloading && st !is Updater.State.Checking) {
                OutlinedButton(onClick = { scope.launch { CheckForUpdates(app)() } }) { Text("Перевірити оновлення") }
            }
        }
    }
}
