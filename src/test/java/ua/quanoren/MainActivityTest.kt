package ua.quanoren

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainActivityTest {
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
