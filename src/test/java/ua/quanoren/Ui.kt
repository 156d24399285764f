package ua.quanoren

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.shadows.ShadowSystemClock
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider
import kotlin.coroutines.ContinuationInterceptor
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Base of the tests that show Compose screens. Compose's AndroidUiDispatcher.Main is one per JVM: a
 * dispatch still queued when Robolectric drops the main looper's queue after a test leaves it
 * marked "scheduled" for good, so each test starts with that mark and the dead test's work cleared.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class ScreenTest {
    /** Robolectric keeps earlier tests' windows registered: remove them, so only this test's screens count. */
    @After fun closeWindows() = Ui.closeAll()

    /** AndroidViewModelFactory keeps the first Application in a static: each test has its own. */
    @Before fun forgetOldApplication() {
        // Clears the static through reflection so the factory takes this test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @Before fun unstickComposeDispatcher() {
        // Main is a context, and its interceptor is the dispatcher itself.
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        // The queues are cleared and the flags reset together, under the object held in its lock
        // field.
        synchronized(field("lock").get(d)) {
            (field("toRunTrampolined").get(d) as ArrayDeque<*>).clear()
            (field("toRunOnFrame").get(d) as MutableList<*>).clear()
            // With both flags false, the next dispatch schedules itself again and does not wait on
            // a task that was dropped.
            field("scheduledTrampolineDispatch").setBoolean(d, false)
            field("scheduledFrameDispatch").setBoolean(d, false)
        }
    }
}

/** Test helpers: drive Compose through its semantics tree, on every window (dialogs and popups too). */
object Ui {
    /**
     * Collects every Compose root in the view tree, nested ones included.
     */
    private fun roots(v: View): List<RootForTest> = when {
        v is RootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Every registered window, so dialogs and popups are searched too.
     */
    private fun allRoots() = WindowManagerGlobal.getInstance().windowViews.flatMap(::roots)

    /**
     * Merged semantics: a clickable row carries its children's text as its own.
     */
    fun nodes(): List<SemanticsNode> = allRoots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    /**
     * Matchable words are the text, the content description and the editable text of a node.
     */
    private fun SemanticsNode.words(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.words() }

    /**
     * Substring match, not equality.
     */
    fun has(text: String): Boolean = texts().any { text in it }

    /** Clicks the first node whose text or description contains [text]. */
    fun click(text: String) {
        // Needs a click action, so a plain label with the same text is passed over.
        fun find() = nodes().firstOrNull { n -> n.words().any { text in it } && n.config.getOrNull(SemanticsActions.OnClick) != null }
        until { find() != null }
        find()!!.config[SemanticsActions.OnClick].action!!.invoke()
        pump()
    }

    /** Removes every window (an open popup would make Robolectric's own looper idling spin). */
    fun closeAll() {
        val wm = WindowManagerGlobal.getInstance()
        // Removal runs immediately. A window that fails to go does not stop the rest.
        wm.windowViews.toList().forEach { runCatching { wm.removeView(it, true) } }
        pump()
    }

    /** Types [text] into the text field labelled [label]. */
    fun type(label: String, text: String) {
        fun find() = nodes().firstOrNull { n -> n.words().any { label in it } && n.config.getOrNull(SemanticsActions.SetText) != null }
        until { find() != null }
        find()!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        pump()
    }

    /** Runs main-looper tasks, bounded (an open popup re-posts work every frame); moves the clock a frame when idle. */
    fun pump(tasks: Int = 300) {
        val looper = shadowOf(Looper.getMainLooper())
        // Sends snapshot writes made outside composition, so they recompose in the tasks below.
        androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
        // When idle, moves the clock one 16 ms frame so due frame callbacks can run. Each step is
        // one task or one frame.
        repeat(tasks) { if (looper.isIdle) ShadowSystemClock.advanceBy(Duration.ofMillis(16)) else looper.runOneTask() }
        // Layout passes do not run from single tasks: measure (lazy lists compose their rows then) by hand.
        allRoots().forEach { it.measureAndLayoutForTest() }
        // A tenth of the budget (30 for the default 300) runs work that the layout pass posted.
        repeat(tasks / 10) { if (!looper.isIdle) looper.runOneTask() }
    }

    /** Pumps until [cond] holds, real time bounded. */
    fun until(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        // Real time, because pump moves the looper clock.
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs}ms; screen: ${texts()}" }
            pump()
            // Lets background threads, such as the test server, make progress.
            Thread.sleep(20)
        }
    }

    /** Whether an activity of [cls] was started (drains the started-activity queue). */
    fun started(cls: Class<*>): Boolean {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Each read takes the activity off the queue, so a second call for the same start is
        // false.
        return generateSequence { shadowOf(app).nextStartedActivity }.toList().any { it.component?.className == cls.name }
    }

    fun screenshot(view: View, path: String): File {
        // The view must already be laid out: a zero width or height makes createBitmap throw.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Areas the view leaves transparent come out white.
        bmp.eraseColor(Color.WHITE)
        view.draw(Canvas(bmp))
        return File(path).apply { parentFile?.mkdirs(); outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}
