package ua.quanoren.alarm

/** Что сделать с входящей тревогой (см. [AlarmMerge.decide]). */
enum class AlarmAction { START, MERGE, CONFIRM }
