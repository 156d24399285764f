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
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Test helpers: drive Compose through its semantics tree, on every window (dialogs and popups too). */
object Ui {
    private fun roots(v: View): List<RootForTest> = when {
        v is RootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun nodes(): List<SemanticsNode> = WindowManagerGlobal.getInstance().windowViews
        .filter { it.isAttachedToWindow }
        .flatMap(::roots).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.words(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.words() }

    fun has(text: String): Boolean = texts().any { text in it }

    /** Clicks the first node whose text or description contains [text]. */
    fun click(text: String) {
        val node = nodes().firstOrNull { n -> n.words().any { text in it } && n.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: error("no clickable '$text' in ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        pump()
    }

    /** Runs main-looper tasks, bounded: an open popup re-posts work every frame. */
    fun pump(tasks: Int = 300) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(tasks) { if (!looper.isIdle) looper.runOneTask() }
    }

    /** Pumps until [cond] holds, real time bounded. */
    fun until(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs}ms; screen: ${texts()}" }
            pump()
            Thread.sleep(20)
        }
    }

    fun screenshot(view: View, path: String): File {
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        view.draw(Canvas(bmp))
        return File(path).apply { parentFile?.mkdirs(); outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}
