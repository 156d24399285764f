/*
 * Builds the app's single top-level screen: a scaffold whose top bar, bottom navigation and
 * stacked status banners surround one body, chosen from the open settings page or, when none is
 * open, the selected tab. Messages from the view model pass through the user's feed filter, which
 * is written to prefs on every change, and the same filtered list feeds both the message list and
 * the map. A tick counter, raised on each resume and every five seconds, makes the permission
 * check and the server-problem banner recompute. A server sync runs on resume when the last
 * success is over a minute old, and on pull-to-refresh.
 */
package ua.quanoren

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.saveable.rememberSaveable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ua.quanoren.alarm.AlarmController
import ua.quanoren.listener.Guard
import ua.quanoren.pipeline.AiState
import ua.quanoren.pipeline.ChannelLinks
import ua.quanoren.pipeline.PlaceAlert
import ua.quanoren.pipeline.ServerApi
import ua.quanoren.pipeline.ServerState
import ua.quanoren.pipeline.Updater
import ua.quanoren.ui.AboutScreen
import ua.quanoren.ui.AlarmScreen
import ua.quanoren.ui.Filters
import ua.quanoren.ui.MainViewModel
import ua.quanoren.ui.MapScreen
import ua.quanoren.ui.MessagesScreen
import ua.quanoren.ui.SettingsScreen
import ua.quanoren.ui.SetupScreen
import ua.quanoren.ui.criticalSetupMissing

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(model: MainViewModel = viewModel()) {
    val ctx         = LocalContext.current
    // The cast requires the application class to be App; any other application class throws
    // ClassCastException here.
    val app         = ctx.applicationContext as App
    val rows        = model.messages.collectAsState().value
    val analysis    = AiState.latest.collectAsState().value
    var openLogin   by remember { mutableStateOf(false) }
    // Read from prefs only on first composition; after that this state is the source and prefs
    // only receive writes.
    var feedFilter  by remember { mutableStateOf(app.prefs.feedFilter) }
    var filterMenu  by remember { mutableStateOf(false) }
    var refreshing  by remember { mutableStateOf(false) }
    val scope       = rememberCoroutineScope()

    // Вмикає/вимикає ключ фільтра й одразу зберігає новий набір у prefs.
    fun toggleFilter(key: String) {
        // Set arithmetic keeps keys unique, e.g. {a} toggled with a gives {}, and toggled with b
        // gives {a, b}.
        feedFilter = if (key in feedFilter) feedFilter - key else feedFilter + key
        // Written after each toggle so the next time this screen is composed it starts from the
        // same set.
        app.prefs.feedFilter = feedFilter
    }

    // Стрічка й мапа показують лише те, що проходить фільтр; місця з вимкненими тривогами ховаємо.
    val messages  = remember(rows, feedFilter) {
        // The lambda tells Filters.matches that a place counts unless its alert setting is OFF;
        // the result is cached per rows and filter, so prefs are read again only when one of those
        // changes.
        rows.filter { m -> Filters.matches(m, feedFilter) { app.prefs.placeAlert(it) != PlaceAlert.OFF } }
    }
    // rememberSaveable keeps the tab and page across activity recreation such as rotation, unlike
    // the plain remember flags around it.
    var tab         by rememberSaveable { mutableStateOf(Tab.MESSAGES) }
    var page        by rememberSaveable { mutableStateOf<Page?>(null) }
    var menu        by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }

    // Лічильник для переперевірки дозволів і стану сервера: росте при кожному resume і кожні 5 с.
    var tick by remember { mutableIntStateOf(0) }
    // The Unit key keeps one effect for the screen's lifetime; its body runs on every ON_RESUME,
    // not only the first.
    LifecycleResumeEffect(Unit) {
        // повернувся в додаток — зупиняємо активну тривогу
        if (AlarmController.active.value != null) AlarmController.stop(ctx)
        // Raising tick invalidates every remember keyed on it, so the setup check and server
        // banner are recomputed right after returning to the app.
        tick++
        // Понад хвилину без успішної синхронізації — підтягуємо дані з сервера.
        if (System.currentTimeMillis() - ServerApi.state.value.lastOkAt > 60_000L) {
            // Launched in the app-wide scope rather than the composition scope, so leaving this
            // screen does not cancel the sync; e.g. last success 90 s ago gives 90_000 > 60_000
            // and syncs, 30 s ago does not.
            app.appScope.launch { syncServer(app) }
        }
        // Nothing to undo on pause; the callback is still required to close the effect.
        onPauseOrDispose {}
    }
    LaunchedEffect(Unit) {
        // Кожні 5 с перевіряємо, чи не змінилися дозволи.
        delay(5_000)
        // Runs until this composable leaves composition, when cancelling the effect also ends the
        // pending delay.
        while (true) { tick++ ; delay(5_000) }
    }
    // criticalSetupMissing is called again only when tick changes, so at most once per resume or
    // five-second step.
    val blocker = remember(tick) { criticalSetupMissing(ctx) }

    // The flag is cleared before clearAll in the confirm action, so the dialog closes whether or
    // not clearing finishes.
    if (confirmClear) AlertDialog(
        onDismissRequest = { confirmClear = false },
        title = { Text("Очистити локальну історію?") },
        text = { Text("На телефоні зникнуть всі отримані тривоги. Сервер їх поверне — історію зберігає він, а не ви.") },
        confirmButton = { TextButton({ confirmClear = false; model.clearAll() }) {
            Text("Очистити", color = MaterialTheme.colorScheme.error)
        } },
        dismissButton = { TextButton({ confirmClear = false }) { Text("Скасувати") } },
    )

    // Кнопка «Назад» перегортає налаштування назад по стрілці, а не виносить з додатка.
    BackHandler(enabled = page != null) { page = if (page == Page.SETUP) Page.SETTINGS else null }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text(page?.title ?: "QuanoRen") },
                navigationIcon = {
                    if (page != null) {
                        // Same rule as the back handler: SETUP steps back to SETTINGS, even when
                        // SETUP was opened from a banner, and any other page returns to the main
                        // view.
                        IconButton({ page = if (page == Page.SETUP) Page.SETTINGS else null }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
                        }
                    }
                },
                actions = {
                    if (page == null) {
                        // The Box anchors the filter DropdownMenu to the filter button instead of
                        // the whole actions row.
                        Box {
                            IconButton({ filterMenu = true }) {
                                // The badge counts all selected keys across level, type and
                                // channel groups together.
                                BadgedBox(badge = {
                                    if (feedFilter.isNotEmpty()) Badge { Text(feedFilter.size.toString()) }
                                }) { Icon(Icons.Default.FilterList, "Фільтр") }
                            }
                            // Список каналів із сервера ще не отримано — беремо канали з наявних повідомлень.
                            val channels = ChannelLinks.names.ifEmpty {
                                // Built from the unfiltered rows, so channels the current filter
                                // hides can still be chosen or unchosen.
                                rows.map { it.entity.channel }.distinct().sorted()
                            }
                            FilterMenu(
                                expanded = filterMenu,
                                filter = feedFilter,
                                channels = channels,
                                onToggle = ::toggleFilter,
                                onReset = { feedFilter = emptySet(); app.prefs.feedFilter = feedFilter },
                                onDismiss = { filterMenu = false },
                            )
                        }
                    }
                    IconButton({ menu = true }) { Icon(Icons.Default.MoreVert, "Ще") }
                    DropdownMenu(menu, { menu = false }) {
                        // Each item closes the menu before acting, so the menu is not left open
                        // behind the dialog or page it opens.
                        DropdownMenuItem(
                            { Text("Очистити список…") },
                            onClick = { menu = false; confirmClear = true },
                        )
                        DropdownMenuItem(
                            { Text("Налаштування доступу") },
                            onClick = { menu = false; page = Page.SETTINGS },
                        )
                        DropdownMenuItem(
                            { Text("Про застосунок") },
                            onClick = { menu = false; page = Page.ABOUT },
                        )
                    }
                },
            )
        },
        bottomBar = {
            if (page == null) NavigationBar {
                // The bar is hidden while a page is open, but tab keeps its value, so closing the
                // page returns to the same tab.
                NavigationBarItem(tab == Tab.MESSAGES, { tab = Tab.MESSAGES },
                    { Icon(Icons.Default.Email, "Тривоги") }, label = { Text("Тривоги") })
                NavigationBarItem(tab == Tab.MAP, { tab = Tab.MAP },
                    { Icon(Icons.Default.Map, "Мапа") }, label = { Text("Мапа") })
                NavigationBarItem(tab == Tab.ALARM, { tab = Tab.ALARM },
                    { Icon(Icons.Default.NotificationsActive, "Тривога") }, label = { Text("🚨 Тривога") })
            }
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // Проблема зі з'єднанням із сервером: червоний — потрібна повторна авторизація Telegram,
            // помаранчевий — інше. Натискання веде на налаштування.
            val sync = ServerState.state.collectAsState().value
            // Recomputed when tick or the server state changes; a null result means no banner is
            // shown.
            val problem = remember(tick, sync) { Guard.serverProblem() }
            problem?.let { reason ->
                Banner(
                    reason,
                    if (sync.telegram == "auth_required") Color(0xFFC62828) else Color(0xFFEF6C00),
                    { page = Page.SETUP },
                )
            }

            // Статус оновлення — лише на головному екрані.
            val update = Updater.state.collectAsState().value
            // Update banners appear only on the main view; any other updater state shows nothing.
            if (page == null) when (update) {
                is Updater.State.Available -> Banner(
                    "Доступне оновлення ${update.r.version} — натисніть, щоб оновити",
                    Color(0xFF1565C0),
                    onClick = { scope.launch { Updater.download(app, update.r) } },
                )
                is Updater.State.Downloading -> Banner(
                    "Завантажую оновлення ${update.r.version}… ${(update.progress * 100).toInt()}%",
                    Color(0xFF1565C0), {},
                )
                is Updater.State.Ready -> Banner(
                    "Оновлення ${update.r.version} завантажено — натисніть, щоб встановити",
                    Color(0xFF1565C0),
                    onClick = { Updater.install(app, update.file) },
                )
                else -> Unit
            }

            // ШІ-аналіз на сервері не працює — тривоги йдуть без аналізу.
            if (page == null && sync.claude in setOf("stale", "offline", "auth_required")) {
                // A null click action makes this banner informational only; a blank server detail
                // falls back to the fixed text.
                Banner(
                    sync.claudeDetail.ifBlank { "QuanoRen ШІ не працює — тривоги працюють без аналізу." },
                    Color(0xFF616161), null,
                )
            }

            // Не надано критичних дозволів — натискання веде на покрокове налаштування.
            if (blocker && page == null) {
                // Shown only on the main view, and only when the tick-driven check finds missing
                // setup.
                Banner(
                    "Не всі дозволи надані — тривога може не спрацювати. Натисніть, щоб налаштувати.",
                    Color(0xFFEF6C00), { page = Page.SETUP },
                )
            }

            // weight(1f) gives the body all height left after the banners, whose count varies.
            val body = Modifier.weight(1f).fillMaxWidth()
            // An open page always takes precedence over the selected tab.
            when {
                page == Page.SETTINGS -> SettingsScreen({ page = Page.SETUP }, modifier = body)
                page == Page.SETUP    -> SetupScreen(modifier = body)
                page == Page.ABOUT    ->
                    AboutScreen(modifier = body, openLogin = openLogin,
                        onLoginOpened = { openLogin = false })
                tab == Tab.ALARM      -> AlarmScreen(modifier = body)
                // The map receives the same filtered list as the feed, so filters and OFF places
                // apply to both.
                tab == Tab.MAP        -> MapScreen(rows = messages, modifier = body)
                else -> {
                    PullToRefreshBox(
                        isRefreshing = refreshing,
                        onRefresh = {
                            scope.launch { refreshing = true; syncServer(app); refreshing = false }
                        },
                        modifier = body,
                    ) {
                        // The third positional argument passes whether any filter is active,
                        // separately from the filter set itself.
                        MessagesScreen(
                            messages = messages,
                            modifier = Modifier.fillMaxSize(),
                            feedFilter.isNotEmpty(),
                            filterKey = feedFilter,
                            ai = analysis,
                        )
                    }
                }
            }

        }
    }
}

/** Меню фільтрів: групи Рівень / Тип / Канали, мульти-вибір. */
@Composable
private fun FilterMenu(
    expanded: Boolean,
    filter: Set<String>,
    channels: List<String>,
    onToggle: (String) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Levels, types and channels all toggle keys in one shared set; only the key prefixes from
    // Filters keep the groups apart.
    DropdownMenu(expanded, onDismiss) {
        filterMenuHeader("Рівень")
        Filters.LEVELS.forEach { filterMenuItem(onToggle, filter, it.key, it.label) }
        HorizontalDivider()
        filterMenuHeader("Тип")
        Filters.TYPES.forEach { filterMenuItem(onToggle, filter, it.key, it.label) }
        HorizontalDivider()
        filterMenuHeader("Канали")
        channels.forEach { ch ->
            filterMenuItem(onToggle, filter, Filters.channelKey(ch), Filters.channelLabel(ch))
        }
        HorizontalDivider()
        // Disabled when nothing is selected; otherwise it clears the set through onReset and then
        // closes the menu.
        DropdownMenuItem(
            { Text("Скинути фільтри") },
            onClick = { onReset(); onDismiss() },
            enabled = filter.isNotEmpty(),
        )
    }
}

/**
 * A plain label, not a menu item, so tapping a group heading does nothing.
 */
@Composable
private fun filterMenuHeader(title: String) = Text(
    title,
    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
    style = MaterialTheme.typography.labelMedium,
    color = MaterialTheme.colorScheme.primary,
)

/**
 * The checkbox has no change handler, so a tap anywhere on the row toggles through onClick, and
 * the box only mirrors membership of key in filter.
 */
@Composable
private fun filterMenuItem(
    onToggle: (String) -> Unit,
    filter: Set<String>,
    key: String,
    label: String,
) = DropdownMenuItem(
    { Text(label) },
    onClick = { onToggle(key) },
    leadingIcon = { Checkbox(checked = key in filter, onCheckedChange = null) },
)

/**
 * Background comes before padding and clickable spans the whole width, so both the colour and the
 * touch area cover the padded strip; with a null onClick no clickable modifier is added.
 */
@Composable
private fun Banner(text: String, color: Color, onClick: (() -> Unit)?) = Text(
    text,
    modifier = Modifier
        .fillMaxWidth()
        .background(color)
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
        .padding(horizontal = 16.dp, vertical = 10.dp),
    color = Color.White,
    fontWeight = FontWeight.Bold,
)
