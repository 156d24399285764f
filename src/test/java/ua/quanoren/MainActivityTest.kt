/*
 * Starts MainActivity under Robolectric and waits for the "Тривоги" tab. It then checks the title,
 * the "Мапа" tab and the empty-feed text, and saves a screenshot.
 */
package ua.quanoren

import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : ScreenTest() {
    @Test
    fun startShowsFeedWithTabs() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.until { Ui.has("Тривоги") }
        assertTrue(Ui.has("QuanoRen"))
        assertTrue(Ui.has("Мапа"))
        assertTrue(Ui.has("Поки що повідомлень немає"))
        Ui.screenshot(activity.window.decorView, "target/screens/test-main.png")
    }
}
