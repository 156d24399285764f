package ua.quanoren.alarm

/**
 * Groups one incoming alarm message; channels defaults to a set holding only the source channel,
 * so a fresh alarm is always tied to where it came from.
 */
data class AlarmInfo(
    val messageId: Long,
    val title: String,
    val text: String,
    val channel: String,
    val ts: Long,
    val phrase: String,
    val placeIds: Set<String> = emptySet(),
    val more: List<String> = emptyList(),
    val channels: Set<String> = setOf(channel),
    val test: Boolean = false,
    // Круги, що зараз МОВЧАТЬ (down), і їхні позивні.
    val downIds: Set<String> = emptySet(),
    val downNotes: List<String> = emptyList(),
    // Тривога досі сигналізується, але ВСІ зачеплені круги зараз у
    // `down` (мовчать).
    val silencedByDown: Boolean = false,
)
