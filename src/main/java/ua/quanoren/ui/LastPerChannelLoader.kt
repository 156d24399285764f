/*
 * Suspending callable that maps each channel to its lastAt value.
 */
package ua.quanoren.ui

import ua.quanoren.App

/** Per-channel newest timestamp. */
class LastPerChannelLoader(private val app: App) {
    /**
     * If a channel appears twice, associate keeps the later row's value.
     */
    operator suspend fun invoke(): Map<String, Long> =
        app.db.messages().lastPerChannel().associate { it.channel to it.lastAt }
}
