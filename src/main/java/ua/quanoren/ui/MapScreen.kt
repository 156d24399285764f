package ua.quanoren.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import ua.quanoren.pipeline.Home

/** Мапа загроз: точки місць свіжих повідомлень і стрілки маршрутів, що згасають з часом. */
@Composable
fun MapScreen(rows: List<MessageUi>, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val home by Home.current.collectAsState()
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { while (true) { delay(30_000); now = System.currentTimeMillis() } }
    val density = ctx.resources.displayMetrics.density
    val overlay = remember { ThreatOverlay(density) }
    val map = remember {
        Configuration.getInstance().userAgentValue = ctx.packageName
        MapView(ctx).apply {
            setMultiTouchControls(true)
            overlays.add(overlay)
            controller.setZoom(10.0)
        }
    }
    LaunchedEffect(home) { map.controller.setCenter(GeoPoint(home.lat, home.lon)) }
    AndroidView({ map }, modifier) {
        overlay.now = now
        overlay.points = rows.flatMap { m ->
            m.analysis.places.map { p -> MapPoint(p.name, GeoPoint(p.lat, p.lon), m.level, m.color.toArgb(), m.entity.ts) }
        }
        overlay.arrows = rows.mapNotNull { m ->
            val a = m.analysis
            val pts = a.routePoints.map { GeoPoint(it.lat, it.lon) }.ifEmpty {
                val byId = a.places.associateBy { it.id }
                listOfNotNull(a.vector?.from?.let(byId::get), a.vector?.to?.let(byId::get)).map { GeoPoint(it.lat, it.lon) }
            }
            if (pts.size >= 2) MapArrow(pts, m.color.toArgb(), m.entity.ts) else null
        }
        it.invalidate()
    }
}
