/*
 * Draws threats on an osmdroid map: each route arrow as a polyline capped with a filled arrowhead,
 * then each point as a circle with name and age labels. The caller sets points, arrows and now,
 * and every element fades linearly with its age relative to now.
 */
package ua.quanoren.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

import ua.quanoren.analyzer.Level

/** Загрози на мапі: кружок на точці + табличка (назва / час) + стрілки маршруту. */
class ThreatOverlay(private val density: Float) : Overlay() {
    var points: List<MapPoint> = emptyList()
    var arrows: List<MapArrow> = emptyList()
    /**
     * Reference time in ms for fading and age labels; must use the same clock as the ts values.
     */
    var now: Long = 0L

    private val LIFETIME_MS = 10 * 60_000L   // повне згасання за 10хв
    /**
     * Linear fade: an item 5 min old gives 255*(1-0.5)=127, older than 10 min clamps to 0, a ts
     * ahead of now clamps to 255.
     */
    private fun alphaFor(ts: Long): Int =
        (255f * (1f - (now - ts) / LIFETIME_MS.toFloat())).toInt().coerceIn(0, 255)

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f * density; color = Color.WHITE
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 3.5f * density; strokeCap = Paint.Cap.ROUND
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 12f * density; color = Color.BLACK; isFakeBoldText = true
    }
    private val halo = Paint(text).apply {
        style = Paint.Style.STROKE; strokeWidth = 3f * density; color = Color.WHITE
    }
    /**
     * Scratch points reused on every draw; the arrowhead reads the pair left by the segment loop.
     */
    private val p1 = Point(); private val p2 = Point()

    override fun draw(c: Canvas, map: MapView, shadow: Boolean) {
        // Skip the shadow pass so each element is drawn once.
        if (shadow) return
        val proj = map.projection

        for (a in arrows) {
            line.color = a.color
            line.alpha = alphaFor(a.ts)
            for (i in 1 until a.points.size) {
                proj.toPixels(a.points[i - 1], p1); proj.toPixels(a.points[i], p2)
                c.drawLine(p1.x.toFloat(), p1.y.toFloat(), p2.x.toFloat(), p2.y.toFloat(), line)
            }
            // стрілка
            val ang = atan2((p2.y - p1.y).toDouble(), (p2.x - p1.x).toDouble())
            // Two 14dp barbs at ±0.45 rad from the last segment's direction.
            val len = 14f * density
            val path = Path().apply {
                moveTo(p2.x.toFloat(), p2.y.toFloat())
                lineTo((p2.x - len * cos(ang - .45)).toFloat(), (p2.y - len * sin(ang - .45)).toFloat())
                lineTo((p2.x - len * cos(ang + .45)).toFloat(), (p2.y - len * sin(ang + .45)).toFloat())
                close()
            }
            fill.color = line.color; fill.alpha = line.alpha
            c.drawPath(path, fill)
        }

        // Markers are drawn after arrows so they sit on top of routes.
        for (m in points) {
            proj.toPixels(m.geo, p1)
            val a = alphaFor(m.ts)
            fill.color = m.color; fill.alpha = a
            // Levels at WARN or above get a 10dp marker, lower ones 7dp.
            val r = (if (m.level >= Level.WARN) 10 else 7) * density
            c.drawCircle(p1.x.toFloat(), p1.y.toFloat(), r, fill)
            stroke.alpha = a
            c.drawCircle(p1.x.toFloat(), p1.y.toFloat(), r, stroke)
            // Labels start 4dp right of the circle: name just above centre, age 12dp below.
            val x = p1.x + r + 4f * density
            label(c, m.name, x, p1.y - 2f * density, a)
            label(c, formatAgo(now - m.ts), x, p1.y + 12f * density, a)
        }
    }

    private fun label(c: Canvas, s: String, x: Float, y: Float, a: Int) {
        // White halo first keeps the black text readable over any tiles.
        halo.alpha = a; text.alpha = a
        c.drawText(s, x, y, halo); c.drawText(s, x, y, text)
    }
}
