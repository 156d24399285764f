package ua.quanoren

// ---------- Навігація ----------
private enum class Page(val title: String) { SETTINGS("Налаштування"), SETUP("Дозволи і надійність"), ABOUT("Про програму") }
