/*
 * Sealed set of flow states, so a when over Step must handle Busy, Done, Manual and Web;
 * Done.retry defaults to false.
 */
package ua.quanoren.ui

sealed interface Step {
        data class Busy(val text: String) : Step
        data class Done(val ok: Boolean, val text: String, val retry: Boolean = false) : Step
        data class Manual(val url: String) : Step
        data class Web(val url: String) : Step
    }
