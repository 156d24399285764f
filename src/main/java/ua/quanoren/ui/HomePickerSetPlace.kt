/*
 * A suspend block that stores the chosen home place by calling Home.set with the app.
 */
package ua.quanoren.ui

import kotlinx.coroutines.CoroutineScope
import ua.quanoren.App
import ua.quanoren.pipeline.Home
import ua.quanoren.pipeline.HomePlace

internal class HomePickerSetPlace(
    private val app: App,
    private val place: HomePlace,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Home.set(app, place)
    }
}
