package ua.quanoren.ui

import ua.quanoren.App
import ua.quanoren.pipeline.Updater

/** Downloads and installs the release of an available update. */
class DownloadUpdate(private val app: App, private val state: Updater.State) {
    operator suspend fun invoke() {
        // Throws ClassCastException unless the state given at construction is Available; callers
        // must only build this for an available update.
        Updater.downloadAndInstall(app, (state as Updater.State.Available).r)
    }
}
