/*
 * Renders the alarms tab: a scrollable row of region chips (the home region first, then watched
 * areas mapped through alarmRegion) above a horizontal pager of days for the chosen region, each
 * day drawn as two 12-hour clock dials. AreaDays owns the day list and fills it in batches through
 * AlarmDays.load. An effect keyed on a retry counter loads from today back to the previously open
 * day, and the pager then loads older batches whenever it reaches the last page. The open date
 * lives in AlarmScreen so it outlives the per-region reset done by key(selected). Dial paints arcs
 * via sector, which turns epoch millis into clock angles in the Kyiv zone.
 */
package ua.quanoren.ui

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import ua.quanoren.App
import ua.quanoren.pipeline.AlarmDay
import ua.quanoren.pipeline.AlarmDays
import ua.quanoren.pipeline.AreaTree
import ua.quanoren.pipeline.Areas
import ua.quanoren.pipeline.Home

/**
 * Вкладка «Тривоги»: смуга регіонів (перший — регіон Дому, далі — відстежувані
 * області) і дні тривог вибраного регіону, по сторінці на день.
 */
@Composable
fun AlarmScreen(modifier: Modifier = Modifier) {
    // The `as` cast throws if the application object is not an App.
    val app = LocalContext.current.applicationContext as App
    val place by Home.current.collectAsState()
    val tree by Areas.tree.collectAsState()
    // Recomputed on every recomposition, so it follows changes to the home place or the area tree.
    val homeRegion = alarmRegion(tree, place.id)
    // Смуга: домашній регіон + регіони відстежуваних областей.
    val chips = remember(place, tree) {
        (listOf(homeRegion) + app.prefs.watchAreas.map { alarmRegion(tree, it) })
            .distinct()
            .map { id ->
                id to (tree.byId[id]
                    ?.let { if (id == "kyiv_oblast") "Вся Київщина" else AreaTree.shortName(it.name) }
                    ?: place.name)
            }
    }
    // The initial value is used only on first composition and is then restored from saved state,
    // so a later change of home is caught by the fallback check below.
    var selected by rememberSaveable { mutableStateOf(homeRegion) }
    // Kept here rather than inside AreaDays so that switching regions reopens the same date, if
    // the new region's load reaches it.
    var dayDate by rememberSaveable { mutableStateOf<String?>(null) } // день, відкритий у пейджері
    // Якщо вибраного регіону вже немає серед чипів — повертаємось на Дім.
    if (chips.none { it.first == selected }) selected = homeRegion

    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Ids come from distinct(), so each chip is unique; an id absent from the tree is
            // labelled with the home place name.
            for ((id, label) in chips) {
                val isHome = id == homeRegion
                FilterChip(
                    selected = id == selected,
                    onClick = { selected = id },
                    label = { Text(if (isHome) "🏠 $label" else label) },
                )
            }
        }
        // Changing the region discards the whole AreaDays subtree, so its remembered days, result
        // and retry counter start fresh and its load effect runs again.
        key(selected) {
            AreaDays(app, selected, dayDate) { dayDate = it }
        }
    }
}

/**
 * Регіон, за яким показується графік тривог: сам id, якщо це район, Київ чи
 * Київщина; інакше найближчий предок-район, потім Київ, а як нема — Київщина.
 */
fun alarmRegion(tree: AreaTree, id: String): String {
    // An id unknown to the tree is returned unchanged.
    val a = tree.byId[id] ?: return id
    if (a.type == "raion" || a.id == "kyiv" || a.id == "kyiv_oblast") return a.id
    // Ancestors missing from byId are dropped; the first raion in the order tree.ancestors returns
    // wins.
    val ancestors = tree.ancestors(id).mapNotNull { tree.byId[it] }
    ancestors.firstOrNull { it.type == "raion" }?.id?.let { return it }
    if (ancestors.any { it.id == "kyiv" }) return "kyiv"
    // Any other area with no raion ancestor and not under Kyiv falls back to the oblast.
    return "kyiv_oblast"
}

/** Дні тривог регіону: сторінка на день, старіші дні підвантажуються при гортанні. */
@Composable
private fun AreaDays(
    app: App,
    area: String,
    selected: String?,
    onSelected: (String) -> Unit,
) {
    var days by remember { mutableStateOf<List<AlarmDay>>(emptyList()) }
    var result by remember { mutableStateOf<AlarmDays.Result?>(null) }
    var loading by remember { mutableStateOf(false) }
    // Once set, it stops both the initial catch-up loop and paging at the end of the list.
    var ended by remember { mutableStateOf(false) } // старіших днів більше нема
    // Bumped by the retry button; as the key of the load effect, it restarts the whole load.
    var retry by remember { mutableIntStateOf(0) }
    // Holds the pager back until startPage is known, because rememberPagerState reads initialPage
    // only once.
    var ready by remember { mutableStateOf(false) } // стартову сторінку обрано: до цього пейджер не малюємо
    var startPage by remember { mutableIntStateOf(0) }

    // A reset fetches `lookback` days ending today. Otherwise it fetches MORE_COUNT days ending
    // the day before days.last(), the oldest loaded day. A non-reset call needs a non-empty list,
    // so both callers check that first. A call made while another is in flight returns without
    // loading.
    suspend fun loadMore(reset: Boolean, lookback: Int = FIRST_COUNT) {
        if (loading) return
        loading = true
        val to = if (reset) AlarmDays.today()
        else LocalDate.parse(days.last().date).minusDays(1)
        val step = if (reset) lookback else MORE_COUNT
        // Cleared in finally too, so a load cancelled with its effect does not block later ones.
        val r = try { AlarmDays.load(app, area, to, step) } finally { loading = false }
        // Each batch ends before the oldest loaded day and is sorted newest first, so appending
        // keeps the whole list newest first. Index 0 is therefore the newest day.
        if (r is AlarmDays.Result.Days) {
            days = days + r.days.sortedByDescending { it.date }
            // Порція без жодного дня з даними — старіших даних нема.
            if (!reset && r.days.none { it.hasData }) ended = true
        }
        // An older batch that fails stores its error here, which stops further paging. Because the
        // list is not empty, the error screen does not appear.
        if (reset || r !is AlarmDays.Result.Days) result = r
    }

    // Вантажимо дні від сьогодні, доки не дійдемо до вибраного дня, і відкриваємо пейджер на ньому.
    LaunchedEffect(retry) {
        days = emptyList()
        result = null
        ready = false
        // An unparseable saved date is treated as no selection.
        val selDate = selected?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        // For example, a day 4 days ago gives 4 + 1 = 5 days ending today. No selection gives 1,
        // which is raised to 2 (today and yesterday). A day 10 days ago gives 11, capped at 7, and
        // the loop below fetches the rest.
        val lookback = if (selDate != null)
            ChronoUnit.DAYS.between(selDate, AlarmDays.today()).toInt() else 0
        loadMore(reset = true, lookback = (lookback + 1).coerceIn(2, 7))
        // Fetches batches of MORE_COUNT until the oldest loaded date reaches the selected date, or
        // until data ends, MAX_DAYS is reached or a batch fails.
        while (selDate != null && days.isNotEmpty() &&
            LocalDate.parse(days.last().date) > selDate && !ended &&
            days.size < MAX_DAYS && result is AlarmDays.Result.Days
        ) loadMore(reset = false)
        // A date not found in the list gives -1, which is clamped to page 0, the newest day.
        startPage = days.indexOfFirst { it.date == selected }.coerceAtLeast(0)
        ready = true
    }

    when {
        // Список порожній, а результату ще нема або йде завантаження — чекаємо.
        days.isEmpty() && (result == null || loading) -> Message("Завантажую…")
        // Days are present but the start page is not yet chosen, so the pager is not built on a
        // wrong initial page.
        days.isNotEmpty() && !ready -> Message("Завантажую…") // стартову сторінку ще не обрано
        days.isEmpty() && result is AlarmDays.Result.NoData -> Message(
            "Немає даних.\nСервер ще не віддає історію тривог — з'явиться після оновлення сервера.",
        )
        // Covers an error result, or any other result that left the list empty.
        days.isEmpty() -> Column(
            Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The message is blank when the result is not an Error.
            Text(
                "Не вдалося завантажити: ${(result as? AlarmDays.Result.Error)?.message ?: ""}",
                textAlign = TextAlign.Center,
            )
            // Incrementing the counter re-keys the load effect, which clears the list and loads
            // again.
            OutlinedButton(onClick = { retry++ }) { Text("Повторити") }
        }
        else -> {
            // The page count lambda reads days.size, so pages appear as older batches are
            // appended.
            val pager = rememberPagerState(initialPage = startPage) { days.size }
            // Reports the visible date upward; it becomes `selected` only for the next load,
            // because the load effect is keyed on retry alone.
            LaunchedEffect(pager.currentPage) {
                days.getOrNull(pager.currentPage)?.let { onSelected(it.date) }
            }
            // На останній сторінці підвантажуємо старіші дні, доки їх менше за MAX_DAYS.
            LaunchedEffect(pager.currentPage, days.size) {
                // Reruns when the page or the list size changes, so a batch that arrives while the
                // last page is shown is checked again.
                if (pager.currentPage >= days.size - 1 &&
                    days.size < MAX_DAYS && !ended && result is AlarmDays.Result.Days
                ) loadMore(reset = false)
            }
            // With reversed layout, page 0 (the newest day) sits at the right and older days lie
            // to the left. This matches the ‹ arrow for older days and the › arrow for newer ones.
            HorizontalPager(
                state = pager,
                modifier = Modifier.fillMaxSize(),
                reverseLayout = true,
            ) { page ->
                DayPage(
                    day = days[page],
                    hasOlder = page < days.size - 1 || loading,
                    hasNewer = page > 0,
                )
            }
        }
    }
}

/** Один день на всю сторінку: два циферблати — ніч і день. */
@Composable
private fun DayPage(day: AlarmDay, hasOlder: Boolean, hasNewer: Boolean) {
    val date = LocalDate.parse(day.date)
    val today = AlarmDays.today()
    val relative = when (date) {
        today -> "Сьогодні"
        today.minusDays(1) -> "Вчора"
        else -> null
    }
    // Rounded hours between the day's bounds; for example, 86,400,000 ms gives 24 and a 23-hour
    // span gives 23.
    val totalH = Math.round((day.dayEnd - day.dayStart) / 3_600_000.0)

    Column(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Заголовок дня зі стрілками до старішого й новішого дня.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Blank padding keeps the title centred when there is no arrow.
            Text(
                if (hasOlder) "‹ " else "   ",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Перша літера дати — велика.
                val titleMain = relative ?: DATE_FMT.format(date).replaceFirstChar { it.uppercase(Locale.ROOT) }
                Text(
                    titleMain,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                // The full date appears here only when the title shows "Today" or "Yesterday"; the
                // region is added when it is not blank, joined by " · ".
                val subtitle = listOfNotNull(
                    if (relative != null) DATE_FMT.format(date) else null,
                    day.region.takeIf { it.isNotBlank() },
                ).joinToString(" · ")
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                if (hasNewer) " ›" else "   ",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // The split point between the dials is local noon in the Kyiv zone: the night dial covers
        // dayStart to noon and the day dial covers noon to dayEnd.
        val noon = date.atTime(12, 0).atZone(AlarmDays.KYIV).toInstant().toEpochMilli()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Dial(
                title = "Ніч 00–12",
                day = day,
                from = day.dayStart,
                to = noon,
                firstHour = 0,
                modifier = Modifier.weight(1f),
            )
            Dial(
                title = "День 12–24",
                day = day,
                from = noon,
                to = day.dayEnd,
                firstHour = 12,
                modifier = Modifier.weight(1f),
            )
        }

        if (!day.hasData) {
            Text("Немає даних за цей день", style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            Text(
                text = "Тривога ${AlarmDays.hm(day.alarmS)} / ${totalH}",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
        }
        // The red/yellow breakdown lists only the colours with a positive duration.
        if (day.hasData && day.alarmS > 0) {
            Text(
                listOfNotNull(
                    if (day.redS > 0) "🔴 червона ${AlarmDays.hm(day.redS)}" else null,
                    if (day.yellowS > 0) "🟡 жовта ${AlarmDays.hm(day.yellowS)}" else null,
                ).joinToString("   "),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Legend(DIAL_RED, "червона")
            Legend(DIAL_YELLOW, "жовта")
            Legend(DIAL_GREEN, "без тривоги")
            // The grey legend appears only for an incomplete day or a day without data, labelled
            // to match.
            if (!(day.complete && day.hasData)) Legend(DIAL_GREY, if (day.hasData) "ще не настало" else "немає даних")
        }
    }
}

@Composable
private fun Legend(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(12.dp).background(color, CircleShape))
        Text(" $label", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun Message(text: String) {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Циферблат півдоби (12 год): сектори тривог (червона, жовта), зелений — час
 * без тривоги, сірий — ще не настало або немає даних.
 */
@Composable
private fun Dial(
    title: String,
    day: AlarmDay,
    from: Long,
    to: Long,
    firstHour: Int,
    modifier: Modifier = Modifier,
) {
    // Read here because MaterialTheme is unavailable inside the Canvas draw lambda.
    val tickColor = MaterialTheme.colorScheme.onSurface
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, style = MaterialTheme.typography.labelLarge)
        // Квадратне полотно на всю ширину.
        Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(1f).padding(6.dp)) {
            // Shrinking the radius to 84% of half the side leaves room for hour labels at 1.13r;
            // 0.84 × 1.13 ≈ 0.95 of half the side, still inside the canvas.
            val r = min(size.width, size.height) / 2f * 0.84f
            val c = Offset(size.width / 2f, size.height / 2f)
            val arcSize = Size(r * 2f, r * 2f)
            val topLeft = Offset(c.x - r, c.y - r)

            // Draw order matters because later arcs paint over earlier ones. Green runs up to
            // `now` (or the whole window once complete), grey covers the rest, and alarm spans are
            // drawn on top.
            if (!day.hasData) {
                sector(from, to, topLeft, arcSize, from, to, DIAL_GREY)
            } else {
                sector(from, to, topLeft, arcSize, from, if (day.complete) to else min(day.now, to), DIAL_GREEN)
                if (!day.complete) sector(from, to, topLeft, arcSize, max(day.now, from), to, DIAL_GREY)
            }
            // Sorted by start, so where spans overlap, the later one is painted over the earlier.
            for (s in day.spans.sortedBy { it.from }) {
                sector(from, to, topLeft, arcSize, s.from, s.to, if (s.red) DIAL_RED else DIAL_YELLOW)
            }
            drawCircle(color = tickColor.copy(alpha = 0.5f), radius = r, center = c, style = Stroke(width = 2.dp.toPx()))
            ticks(c, r, tickColor, firstHour)
        }
    }
}

private fun DrawScope.sector(
    from: Long,
    to: Long,
    topLeft: Offset,
    arcSize: Size,
    start: Long,
    end: Long,
    color: Color,
) {
    // Clamps the requested interval to this dial's window; an empty or inverted result draws
    // nothing.
    val s = max(start, from)
    val e = min(end, to)
    if (e <= s) return
    // The sweep is 30° per hour; for example, 90 minutes gives 1.5 × 30 = 45°.
    drawArc(
        color = color,
        startAngle = angle(s),
        sweepAngle = (e - s) / 3_600_000f * 30f,
        useCenter = true,
        topLeft = topLeft,
        size = arcSize,
    )
}

/**
 * Taking the hour modulo 12 puts both 0:00 and 12:00 at the top. The −90° shift is needed because
 * drawArc measures clockwise from 3 o'clock; for example, 15:30 gives 3.5 × 30 − 90 = 15°.
 */
private fun angle(t: Long): Float {
    val h = Instant.ofEpochMilli(t).atZone(AlarmDays.KYIV)
    return ((h.hour % 12) + h.minute / 60f + h.second / 3600f) * 30f - 90f
}

private fun DrawScope.ticks(c: Offset, r: Float, color: Color, firstHour: Int) {
    // The native Paint needs an ARGB int, so the Compose colour's 0–1 channels are scaled to
    // 0–255.
    val paint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        textSize = r * 0.20f
        this.color = android.graphics.Color.argb(
            (color.alpha * 255f).toInt(),
            (color.red * 255f).toInt(),
            (color.green * 255f).toInt(),
            (color.blue * 255f).toInt(),
        )
    }
    // Twelve ticks, one every 30°. Every third tick (i = 0, 3, 6, 9) is longer, starting at 0.86r,
    // and is labelled.
    for (i in 0 until 12) {
        val a = Math.toRadians(i * 30.0 - 90.0)
        val major = i % 3 == 0
        val outer = r * if (major) 0.86f else 0.92f
        drawLine(
            color = color.copy(alpha = 0.6f),
            start = Offset(c.x + outer * cos(a).toFloat(), c.y + outer * sin(a).toFloat()),
            end = Offset(c.x + r * cos(a).toFloat(), c.y + r * sin(a).toFloat()),
            strokeWidth = if (major) 3f else 1.5f,
        )
        if (major) {
            // The label is an offset from firstHour, so the day dial reads 12, 15, 18, 21.
            val label = (firstHour + i).toString()
            // The baseline is lowered by a third of the text size so the number sits roughly
            // centred on its point at 1.13r.
            drawContext.canvas.nativeCanvas.drawText(
                label,
                c.x + r * 1.13f * cos(a).toFloat(),
                c.y + r * 1.13f * sin(a).toFloat() + paint.textSize / 3f,
                paint,
            )
        }
    }
}

/**
 * Upper bound on loaded days, checked both by the initial catch-up loop and by paging.
 */
private const val MAX_DAYS = 60
private const val FIRST_COUNT = 2 // сьогодні + вчора
/**
 * Number of days fetched by each older batch.
 */
private const val MORE_COUNT = 3

private val DIAL_RED = Color(0xFFD32F2F)
private val DIAL_YELLOW = Color(0xFFF9A825)
private val DIAL_GREEN = Color(0xFF66BB6A)
private val DIAL_GREY = Color(0xFFBDBDBD)

/**
 * Produces a Ukrainian full weekday, day and month name in lower case; the title capitalises only
 * its first letter.
 */
private val DATE_FMT: DateTimeFormatter =
    DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.forLanguageTag("uk"))
