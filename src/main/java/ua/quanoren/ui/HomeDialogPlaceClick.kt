/*
 * A click handler that passes its fixed place to onPick when invoked.
 */
package ua.quanoren.ui

import ua.quanoren.pipeline.HomePlace

internal class HomeDialogPlaceClick(
    private val onPick: (HomePlace) -> Unit,
    private val place: HomePlace,
) : () -> Unit {
    override fun invoke() = onPick(place)
}
