package ua.quanoren.pipeline

import android.content.Context
import android.content.Intent
import android.net.Uri

// Opens a Telegram post/channel in the native app (deep link). Tries tg:// first, falls back to the https URL.
fun openTelegram(ctx: Context, https: String) {
    val seg = Uri.parse(https).pathSegments ?: emptyList()
    val tg = when {
        seg.isEmpty() -> null
        // An invite path like "/+abc" becomes a join link with the plus stripped.
        seg[0].startsWith("+") -> "tg://join?invite=${seg[0].removePrefix("+")}"
        // A numeric second segment is treated as a post id; anything else opens the channel only.
        seg.size >= 2 && seg[1].all { it.isDigit() } -> "tg://resolve?domain=${seg[0]}&post=${seg[1]}"
        else -> "tg://resolve?domain=${seg[0]}"
    }
    // Stops at the first uri that launches; if both fail, nothing happens.
    for (uri in listOfNotNull(tg, https)) {
        if (runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess) return
    }
}
