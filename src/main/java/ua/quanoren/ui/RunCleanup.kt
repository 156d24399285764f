/*
 * Suspending entry point that simply delegates to App.cleanupOld and returns when it completes.
 */
package ua.quanoren.ui

import ua.quanoren.App

suspend fun runCleanup(app: App) {
    app.cleanupOld()
}
