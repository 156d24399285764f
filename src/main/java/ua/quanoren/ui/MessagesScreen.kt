/*
 * Renders a scrollable feed of analyzed messages: MessagesScreen lays out an optional summary card
 * built from ai, an empty-state hint, and one MessageRow per message keyed by entity id. Each row
 * picks a tinted background from kind and level, bolds the marked spans through highlight, and
 * assembles a stats line from the analysis. Rows get a long-press action only when ChannelLinks
 * yields a link. Both effects in MessagesScreen share one list state: one jumps to the top when
 * the filter key changes, and the other follows a new top message only if the user is already near
 * the top.
 */
package ua.quanoren.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.quanoren.analyzer.Level
import ua.quanoren.pipeline.AiSummary
import ua.quanoren.pipeline.ChannelLinks
import ua.quanoren.pipeline.openTelegram

@Composable
fun MessagesScreen(
    messages: List<MessageUi>,
    modifier: Modifier = Modifier,
    filtered: Boolean = false,
    filterKey: Any? = null,
    ai: AiSummary? = null,
) {
    // One remembered state drives the LazyColumn and both effects, so scrolling done by an effect
    // moves the visible list.
    val listState = rememberLazyListState()
    // Jump to the top of the list whenever the filter key changes.
    LaunchedEffect(filterKey) { listState.scrollToItem(0) }
    // When a new message appears at the top and the user is already near it,
    // scroll up so it becomes visible.
    val topId = messages.firstOrNull()?.entity?.id
    // Keyed on the first message's id, so this runs only when a different message takes the top,
    // not on every list update; the key is null while the list is empty.
    LaunchedEffect(topId) {
        // The threshold of 1 covers the case where the summary card sits at index 0 and the first
        // message at index 1. A user scrolled down to index 5 to read older messages is left where
        // they are.
        if (listState.firstVisibleItemIndex <= 1) listState.animateScrollToItem(0)
    }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // When present, the card takes index 0 and every message moves down by one.
        if (ai != null) {
            item(key = "ai") { AiCard(ai) }
        }
        // The filtered flag only chooses which hint is shown: no match for the filter, or no
        // messages at all.
        if (messages.isEmpty()) {
            item(key = "empty") {
                Box(
                    Modifier.fillMaxWidth().padding(32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (filtered)
                            "Немає повідомлень за вибраним фільтром."
                        else
                            "Поки що повідомлень немає.\n" +
                                "Потягніть вниз або Налаштування → «Перезавантажити з сервера за добу».",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
        // Message ids must be unique within the list, because LazyColumn rejects duplicate keys.
        items(messages.size, key = { messages[it].entity.id }) { index ->
            MessageRow(messages[index])
        }
    }
}

@Composable
private fun MessageRow(ui: MessageUi) {
    // Branches are checked in order, so kind "down" wins even over CRITICAL. CRITICAL gets the
    // strongest tint at 0.16, WARN and "down" get 0.12, and anything else falls back to the
    // theme's surface variant at half alpha.
    val bg = when {
        ui.kind == "down" -> ui.color.copy(alpha = 0.12f)
        ui.level == Level.CRITICAL -> ui.color.copy(alpha = 0.16f)
        ui.level == Level.WARN -> ui.color.copy(alpha = 0.12f)
        else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    }
    // Keyed on the id and what it draws, so a new text, spans or color under the same id is
    // highlighted afresh.
    val annotated = remember(ui.entity.id, ui.entity.text, ui.spans, ui.color) { highlight(ui.entity.text, ui.spans, ui.color) }
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // A null link leaves the row without any click handling.
    val href = remember(ui.entity.id, ui.entity.serverId) { ChannelLinks.forMessage(ui.entity) }
    // A tap does nothing; only a long press acts, first giving haptic feedback and then opening
    // the link.
    Surface(
        Modifier.then(
            if (href != null) Modifier.combinedClickable(
                onClick = {},
                onLongClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); openTelegram(ctx, href) },
            ) else Modifier
        ),
        shape = RoundedCornerShape(10.dp),
        color = bg,
    ) {
        // The minimum intrinsic height lets the 6 dp color bar, which fills the row's height,
        // match the height of the text column beside it.
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
            Box(
                Modifier.width(6.dp).fillMaxHeight().background(ui.color)
            )
            Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(displayEmoji(ui.level, ui.kind), fontSize = 13.sp)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        formatTime(ui.entity.ts),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(8.dp))
                    // Telegram sources show only the channel name; a channel from source "x" shows
                    // as "name · x".
                    Text(
                        ui.entity.channel +
                            if (ui.entity.source == "telegram") "" else " · ${ui.entity.source}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Spacer(Modifier.height(4.dp))
                Text(text = annotated, style = MaterialTheme.typography.bodyLarge)
                // Stats line: missiles · impact · altitude · flags · route or reasons.
                val stats = buildList {
                    missileLine(ui.analysis)?.let { add(it) }
                    if (ui.analysis.impact) add("💥 вибухи / прильоти")
                    ui.analysis.flags.altitudeM?.let { add("$it м") }
                    if (ui.analysis.flags.descending) add("зниження")
                    if (ui.analysis.flags.shotDown) add("мінус")
                    // The route prefers a non-blank routeLabel. Otherwise it uses the vector's
                    // endpoints mapped to place names by id, and falls back to the raw id when no
                    // place matches. With neither, it is an empty string.
                    val route = ui.analysis.routeLabel.takeIf { it.isNotBlank() }
                        ?: ui.analysis.vector?.let {
                            val names = ui.analysis.places.associate { p -> p.id to p.name }
                            "${names[it.from] ?: it.from} → ${names[it.to] ?: it.to}"
                        }.orEmpty()
                    // The route or reasons appear only when no missile is listed. Reasons "down"
                    // and "lost" are dropped, so with a blank route and reasons ["down", "north"]
                    // only "north" is added.
                    if (ui.analysis.missile.isEmpty()) {
                        if (route.isNotBlank()) add(route)
                        else ui.analysis.reasons.forEach { r ->
                            if (r != "down" && r != "lost") add(r)
                        }
                    }
                }
                // When nothing was collected, the stats line is left out rather than drawn empty.
                if (stats.isNotEmpty()) {
                    Text(
                        stats.joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/**
 * Spans are inclusive IntRanges, while addStyle takes an exclusive end, hence last + 1. For text
 * "abc", the span 0..2 styles indices 0 until 3. Overlapping spans each apply their style.
 */
private fun highlight(
    text: String,
    spans: List<IntRange>,
    color: Color,
): AnnotatedString {
    val builder = AnnotatedString.Builder()
    builder.append(text)
    for (span in spans) {
        // Out-of-range spans are skipped silently instead of throwing: for "abc", the span 1..3 is
        // dropped because 3 is not below the length.
        if (span.first >= 0 && span.last < text.length) {
            builder.addStyle(
                SpanStyle(
                    fontWeight = FontWeight.Bold,
                    background = color.copy(alpha = 0.22f),
                ),
                span.first,
                span.last + 1,
            )
        }
    }
    return builder.toAnnotatedString()
}
