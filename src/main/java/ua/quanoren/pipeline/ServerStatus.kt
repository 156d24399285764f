package ua.quanoren.pipeline

/**
 * Статус сервера: состояние Telegram-части и Claude с подробностями.
 */
data class ServerStatus(
    val telegram: String,
    val detail: String,
    val ts: Long,           // время статуса на сервере
    val resyncSince: String = "",
    val claude: String = "",
    val claudeDetail: String = ""
)
