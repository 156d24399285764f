package ua.quanoren

import ua.quanoren.pipeline.Updater

/** Завантажити й встановити доступне оновлення. */
suspend fun installUpdate(app: App, u: Updater.State) {
    // Throws ClassCastException unless u is Updater.State.Available.
    Updater.downloadAndInstall(app, (u as Updater.State.Available).r)
}
