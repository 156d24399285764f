/*
 * Suspending callable that runs Updater.check on the given app, passing true.
 */
package ua.quanoren.ui

import ua.quanoren.App
import ua.quanoren.pipeline.Updater

class CheckForUpdates(private val app: App) {
    operator suspend fun invoke() { Updater.check(app, true) }
}
