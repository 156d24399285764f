package ua.quanoren.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ua.quanoren.App
import ua.quanoren.Prefs
import ua.quanoren.alarm.AlarmPlayer
import ua.quanoren.pipeline.AlertPolicy
import ua.quanoren.pipeline.Area
import ua.quanoren.pipeline.AreaTree
import ua.quanoren.pipeline.Areas
import ua.quanoren.pipeline.Home
import ua.quanoren.pipeline.HomePlace
import ua.quanoren.pipeline.PlaceAlert
import ua.quanoren.pipeline.ServerState

typealias AreaId = String

/** Зберігає вибрані райони і перераховує точки під ними. */
fun setWatch(prefs: Prefs, app: App, watch: MutableState<Set<String>>, set: Set<String>) {
    prefs.watchAreas = set
    watch.value = set
    Areas.recompute(app)
}

/** Додає або прибирає [id] у вибраному наборі й повідомляє новий набір. */
fun toggleAreaId(onChange: (Set<String>) -> Unit, state: MutableState<Set<String>>, id: String) {
    state.value = if (id in state.value) state.value - id else state.value + id
    onChange(state.value)
}

@Composable
fun AreaCheckRow(label: String, subtitle: String?, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = selected, onCheckedChange = null)
        Column(Modifier.padding(start = 8.dp)) {
            Text(label)
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Класи ракет з окремими налаштуваннями. */
private val MISSILE_CLASSES = listOf("ballistic" to "Балістика", "cruise" to "Крилаті ракети")

@Composable
fun SettingsScreen(onSetup: () -> Unit, modifier: Modifier = Modifier, model: MainViewModel = viewModel()) {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as App
    val prefs = app.prefs
    val scope = rememberCoroutineScope()
    val tree = Areas.tree.collectAsState()
    val home by Home.current.collectAsState()
    val points by Areas.watchedPoints.collectAsState()
    val rev by prefs.alertSettings.collectAsState()
    val watch = remember { mutableStateOf(prefs.watchAreas) }
    val syncResult = remember { mutableStateOf("") }
    var server by remember { mutableStateOf(prefs.serverUrl) }
    var homeDialog by remember { mutableStateOf(false) }
    var areaDialog by remember { mutableStateOf(false) }
    Column(
        modifier.verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Section("Сервер") {
            OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth(), label = { Text("Адреса сервера") }, singleLine = true)
            // Інший сервер — забуваємо стан старого.
            fun applyServer() { if (server.trim() != prefs.serverUrl) { prefs.serverUrl = server; ServerState.reset(ctx) } }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ applyServer(); scope.launch(block = SyncAction(app, syncResult)) }) { Text("Синхронізувати") }
                OutlinedButton({ applyServer(); scope.launch(block = ReloadAction(app, syncResult)) }) { Text("Перезавантажити з сервера за добу") }
            }
            if (syncResult.value.isNotBlank()) Text(syncResult.value, style = MaterialTheme.typography.bodySmall)
        }
        Section("Дім") {
            Text(home.name, fontWeight = FontWeight.Bold)
            OutlinedButton({ homeDialog = true }) { Text("Змінити дім") }
        }
        Section("Мої райони") {
            Text(tree.value.sorted(watch.value).joinToString(", ") { it.name }.ifBlank { "Не вибрано" })
            OutlinedButton({ areaDialog = true }) { Text("Вибрати райони") }
        }
        Section("Тривоги по пунктах") {
            // До завантаження дерева — пункти каталогу, як у Prefs.placeAlert.
            val ids = if (tree.value.isEmpty) AlertPolicy.PLACES.map { it.id } else points.toList()
            key(rev) { ids.forEach { id ->
                val name = tree.value.byId[id]?.name ?: AlertPolicy.PLACES.find { it.id == id }?.name ?: id
                LevelRow(name, prefs.placeEnabled(id), prefs.placeLevel(id),
                    { prefs.setPlaceEnabled(id, it) }, { prefs.setPlaceLevel(id, it) })
            }
            MISSILE_CLASSES.forEach { (cls, name) ->
                LevelRow("🚀 $name", prefs.missileEnabled(cls), prefs.missileLevel(cls),
                    { prefs.setMissileEnabled(cls, it) }, { prefs.setMissileLevel(cls, it) })
            } }
        }
        Section("Звук") {
            var volume by remember { mutableIntStateOf(prefs.alarmVolumePct) }
            Text("Гучність тривоги: $volume%")
            Slider(volume.toFloat(), { volume = it.toInt() }, valueRange = 1f..100f, onValueChangeFinished = {
                prefs.alarmVolumePct = volume
                AlarmPlayer.preview(ctx, volume, "Перевірка гучності")
            })
            var limit by remember { mutableIntStateOf(prefs.alarmSoundLimitS) }
            Text("Звучить не довше: ${if (limit == 0) "без обмеження" else "$limit с"}")
            Slider(limit.toFloat(), { limit = it.toInt() }, valueRange = 0f..300f, steps = 9,
                onValueChangeFinished = { prefs.alarmSoundLimitS = limit })
            Toggle("Озвучувати сповіщення", prefs.ttsEnabled) { prefs.ttsEnabled = it }
            Toggle("Вібрація", prefs.vibrationEnabled) { prefs.vibrationEnabled = it }
            Toggle("Попередження зі звуком", prefs.warnLoud) { prefs.warnLoud = it }
            Toggle("Читати зведення ШІ", prefs.aiTts) { prefs.aiTts = it }
            Toggle("Озвучувати загрозу від ШІ", prefs.aiAlertLoud) { prefs.aiAlertLoud = it }
        }
        Section("Історія") {
            var days by remember { mutableStateOf(prefs.retentionDays.toString()) }
            OutlinedTextField(days, { days = it.filter(Char::isDigit).take(3) }, label = { Text("Зберігати днів") }, singleLine = true)
            Button({
                prefs.retentionDays = days.toIntOrNull() ?: 0
                scope.launch { runCleanup(app) }
            }) { Text("Застосувати") }
        }
        Button({ model.testAlarm() }, Modifier.fillMaxWidth()) { Text("Тестова тривога") }
        OutlinedButton(onSetup, Modifier.fillMaxWidth()) { Text("Дозволи і надійність") }
    }

    if (homeDialog) HomeDialog(tree.value, { homeDialog = false }) { place ->
        homeDialog = false
        scope.launch(block = HomePickerSetPlace(app, place))
    }
    if (areaDialog) AreaDialog(tree, watch, WatchSetter(prefs, app, watch)) { areaDialog = false }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@Composable
private fun Toggle(label: String, initial: Boolean, onChange: (Boolean) -> Unit) {
    var on by remember { mutableStateOf(initial) }
    Row(Modifier.fillMaxWidth().toggleable(on) { on = it; onChange(it) }, verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(on, null)
    }
}

/** Перемикач і рівень (🔴/🟠) одного пункту чи класу ракет. */
@Composable
private fun LevelRow(
    name: String, enabled: Boolean, level: PlaceAlert,
    onEnabled: (Boolean) -> Unit, onLevel: (PlaceAlert) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(name, Modifier.weight(1f))
        FilterChip(level == PlaceAlert.RED, { onLevel(PlaceAlert.RED) }, { Text("🔴") }, enabled = enabled)
        FilterChip(level == PlaceAlert.YELLOW, { onLevel(PlaceAlert.YELLOW) }, { Text("🟠") }, enabled = enabled)
        Switch(enabled, onEnabled)
    }
}

@Composable
private fun HomeDialog(tree: AreaTree, onDismiss: () -> Unit, onPick: (HomePlace) -> Unit) {
    var query by remember { mutableStateOf("") }
    // Пункти каталогу з координатами з дерева.
    val presets = AlertPolicy.PLACES.mapNotNull { p ->
        tree.byId[p.id]?.takeIf { it.lat != null && it.lon != null }?.let { HomePlace(p.id, p.name, it.lat!!, it.lon!!) }
    }.ifEmpty { listOf(Home.DEFAULT) }
    val found = remember(query, tree) { tree.search(query).filter { it.lat != null && it.lon != null } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Дім") },
        text = {
            Column {
                OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Пошук") }, singleLine = true)
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    if (query.isBlank()) items(presets.size) { HomeDialogPlaceItem(presets, onPick)(this, it) }
                    else items(found.size) { i ->
                        val area = found[i]
                        Column(Modifier.fillMaxWidth().clickable { onPick(HomePlace(area.id, area.name, area.lat!!, area.lon!!)) }.padding(vertical = 8.dp)) {
                            Text(area.name, fontWeight = if (area.id == Home.current.value.id) FontWeight.Bold else FontWeight.Normal)
                            Text(tree.subtitle(area), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text("Закрити") } },
    )
}

@Composable
private fun AreaDialog(
    tree: State<AreaTree>,
    current: MutableState<Set<String>>,
    onChange: (Set<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    var query by remember { mutableStateOf("") }
    val found: List<Area> = remember(query, tree.value) { tree.value.search(query) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Мої райони") },
        text = {
            Column {
                // Два райони з постійними назвами.
                listOf("kyiv" to "\u0412\u0435\u0441\u044c \u041a\u0438\u0457\u0432", "kyiv_oblast" to "\u0412\u0441\u044f \u041a\u0438\u0457\u0432\u0449\u0438\u043d\u0430").forEach { (id, label) ->
                    tree.value.byId[id]?.let { area ->
                        AreaCheckRow(label, null, id in current.value, remember(area, onChange) { AreaToggleAction(area, onChange, current) })
                    }
                }
                OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Пошук району") }, singleLine = true)
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    items(found.size) { AreaPickerItem(found, onChange, tree, current)(this, it) }
                }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text("Готово") } },
    )
}
