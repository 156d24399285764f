package ua.quanoren.alarm

object AlarmMerge {
    /**
     * Вирішує, як обробити ВХІДНУ тривогу:
     *  - Активна тривога заглушена через down (activeSilencedByDown) -> START.
     *  - Тривога ВЖЕ орить (activeIds != null) -> MERGE.
     *  - Підтвердження ще свіже (now - ackAt < windowMs), ids не порожні
     *    і УСІ ids є серед ackIds -> CONFIRM.
     *  - Інакше -> START.
     */
    fun decide(
        activeIds: Set<String>?,
        ackAt: Long,
        ackIds: Set<String>,
        ids: Set<String>,
        now: Long,
        windowMs: Long,
        activeSilencedByDown: Boolean = false,
    ): AlarmAction = when {
        // This check must come before MERGE: an active alarm muted because every affected circle
        // is down is restarted instead of merged, so it sounds again.
        activeIds != null && activeSilencedByDown -> AlarmAction.START
        activeIds != null -> AlarmAction.MERGE
        // An empty ids set never confirms, since containsAll of an empty set would be true; now -
        // ackAt below zero also passes the window.
        now - ackAt < windowMs && ids.isNotEmpty() && ackIds.containsAll(ids) -> AlarmAction.CONFIRM
        else -> AlarmAction.START
    }
}
