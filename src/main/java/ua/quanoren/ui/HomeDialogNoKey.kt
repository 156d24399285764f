/*
 * A key-style function that returns null for every place passed in.
 */
package ua.quanoren.ui

import ua.quanoren.pipeline.HomePlace

private object HomeDialogNoKey : (HomePlace) -> Nothing? {
    override fun invoke(place: HomePlace): Nothing? = null
}
