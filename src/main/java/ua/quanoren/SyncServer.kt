package ua.quanoren

import ua.quanoren.pipeline.ServerApi

/** Синхронізація з сервером. */
suspend fun syncServer(app: App) = ServerApi.sync(app)
