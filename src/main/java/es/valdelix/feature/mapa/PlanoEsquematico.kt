/*
 * Draws a schematic plan with no cartographic tiles: a tinted box holds CapaJornada plus a caption
 * at the bottom. It passes CapaJornada a projector that fits every puesto, suelta and latest
 * reported coordinate into the canvas. Each of those coordinates is then mapped to a pixel offset.
 */
package es.valdelix.feature.mapa

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.valdelix.data.EstadoEnVivo
import es.valdelix.domain.radianes
import kotlin.math.cos

/**
 * Plano esquemático sin cartografía: los puntos lat/lon de la jornada se
 * proyectan con una proyección equirectangular local.
 */
@Composable
fun PlanoEsquematico(estado: EstadoEnVivo, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize().background(Color(0xFFE9EDE3)), contentAlignment = Alignment.TopStart) {
        CapaJornada(
            estado = estado,
            modifier = Modifier.fillMaxSize().padding(16.dp),
            sobreMapa = false,
            proyector = remember(estado) { { size: Size -> proyeccionLocal(estado, size) } },
        )
        Text(
            "Plano esquemático · sin cartografía",
            Modifier.align(Alignment.BottomCenter).padding(6.dp),
            color = Color(0xFF5B635C),
            fontSize = 11.sp,
        )
    }
}

/**
 * Proyección equirectangular local: la longitud se escala con cos(lat media).
 * Devuelve null si no hay puntos o el lienzo no tiene tamaño.
 */
private fun proyeccionLocal(estado: EstadoEnVivo, size: Size): Proyector? {
    val puntos = buildList {
        estado.jornada.puestos.forEach { add(it.posicion) }
        estado.jornada.sueltas.forEach { add(it.posicion) }
        estado.ultimas.values.forEach { add(it.coordenada) }
    }
    // Returns no projector when there is nothing to fit or the canvas has no area.
    if (puntos.isEmpty() || size.width <= 0f || size.height <= 0f) return null

    val latMin = puntos.minOf { it.lat }; val latMax = puntos.maxOf { it.lat }
    val lonMin = puntos.minOf { it.lon }; val lonMax = puntos.maxOf { it.lon }
    // Shrinks longitude degrees by the cosine of the mean latitude; at 40° kx is about 0.766.
    val kx = cos(radianes((latMin + latMax) / 2))
    // The 1e-6 floor avoids dividing by zero when all points share a longitude or latitude, as
    // with a single point.
    val rangoLon = ((lonMax - lonMin) * kx).coerceAtLeast(1e-6)
    val rangoLat = (latMax - latMin).coerceAtLeast(1e-6)
    // Takes the smaller scale to keep the aspect ratio, with an 8% margin. For a 1000×500 canvas
    // and both ranges 0.01, this gives 50000 × 0.92 = 46000.
    val escala = minOf(size.width / rangoLon, size.height / rangoLat) * 0.92
    // Centres the fitted box by splitting the leftover width and height evenly.
    val ox = ((size.width - rangoLon * escala) / 2).toFloat()
    val oy = ((size.height - rangoLat * escala) / 2).toFloat()

    return Proyector { c ->
        Offset(ox + ((c.lon - lonMin) * kx * escala).toFloat(),
               oy + ((latMax - c.lat) * escala).toFloat())
    }
}
