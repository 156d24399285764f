package ua.quanoren

// ---------- Навігація ----------
internal enum class Page(val title: String) { SETTINGS("Налаштування"), SETUP("Дозволи і надійність"), ABOUT("Про програму") }
