package es.valdelix.feature.mapa

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import es.valdelix.data.EstadoEnVivo
import es.valdelix.domain.Coordenada
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

/**
 * Mapa base del IGN con la jornada encima, o [PlanoEsquematico] si se pide
 * [esquematico]. Sobre el mapa siempre se muestra la atribución del fondo.
 */
@Composable
fun MapaJornada(
    estado: EstadoEnVivo,
    modifier: Modifier = Modifier,
    esquematico: Boolean = false,
) {
    // In schematic mode no MapView is created at all.
    if (esquematico) {
        PlanoEsquematico(estado, modifier)
        return
    }

    val contexto = LocalContext.current
    val densidad = LocalDensity.current.density
    val ciclo = LocalLifecycleOwner.current.lifecycle

    // El callback asíncrono del estilo lee siempre el estado vigente.
    val estadoActual by rememberUpdatedState(estado)

    // MapView y su ciclo de vida: en Compose hay que hacerlo a mano (es una
    // View clásica), siguiendo el del Composable anfitrión.
    val mapView = remember {
        // MapLibre must be initialised before the first MapView is created, so this runs just
        // ahead of it.
        MapLibre.getInstance(contexto)
        MapView(contexto)
    }
    var mapa by remember { mutableStateOf<MapLibreMap?>(null) }
    // Cada movimiento de cámara sube el contador; la capa lo "lee" solo para
    // redibujar al vuelo mientras se navega.
    var movimiento by remember { mutableIntStateOf(0) }

    DisposableEffect(ciclo, mapView) {
        val observador = LifecycleEventObserver { _, evento ->
            when (evento) {
                // Null means no saved map state is restored.
                Lifecycle.Event.ON_CREATE -> mapView.onCreate(null)
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        ciclo.addObserver(observador)
        onDispose {
            ciclo.removeObserver(observador)
            // Cleared before destroying the view, so the overlay stops projecting through a dead
            // map.
            mapa = null
            // Cierre completo a mano: pausa, parada y destrucción.
            mapView.onPause()
            mapView.onStop()
            mapView.onDestroy()
        }
    }

    LaunchedEffect(mapView) {
        mapView.getMapAsync { m ->
            m.uiSettings.isRotateGesturesEnabled = false
            m.uiSettings.isTiltGesturesEnabled = false
            // Moving and idle both bump the counter, so the overlay follows the gesture and
            // settles on the final frame.
            m.addOnCameraMoveListener { movimiento++ }
            m.addOnCameraIdleListener { movimiento++ }
            m.setStyle(Style.Builder().fromUri("asset://estilo_ign.json")) {
                // The 56 dp margin goes to the bounds call in pixels; at density 3.0 that is 168
                // px.
                encuadrar(m, estadoActual, (56 * densidad).toInt())
                // Set only once the style has loaded, so the overlay is never drawn over an
                // unstyled map.
                mapa = m
            }
        }
    }

    Box(modifier.fillMaxSize()) {
        AndroidView(
            factory = { mapView },
            modifier = Modifier.fillMaxSize(),
        )

        // Proyección acoplada al mapa en vivo: redibuja con la cámara. Hasta
        // que el estilo cargue no se pinta.
        mapa?.let { m ->
            CapaJornada(estado, Modifier.fillMaxSize(), true) { size ->
                movimiento // se lee para recomponer (y recalcular) al mover la cámara
                object : Proyector {
                    override fun aPantalla(c: Coordenada): Offset {
                        // The screen point comes back in pixels, the same unit the overlay draws
                        // in.
                        val punto = m.projection.toScreenLocation(LatLng(c.lat, c.lon))
                        return Offset(punto.x, punto.y)
                    }
                }
            }
        }

        Text(
            text = EstiloBase.ATRIBUCION,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(4.dp)
                .background(Color(0xCCFFFFFF))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color(0xFF1B1F1C),
            fontSize = 10.sp,
        )
    }
}

/** Encuadra la cámara sobre todos los puntos de la jornada (puestos y sueltas). */
private fun encuadrar(mapa: MapLibreMap, estado: EstadoEnVivo, margenPx: Int) {
    val coords = estado.jornada.puestos.map { it.posicion } +
        estado.jornada.sueltas.map { it.posicion }
    // Bounds need at least two points; with none or one the camera keeps its current position
    // instead of building an empty box.
    if (coords.size < 2) return
    val builder = LatLngBounds.Builder()
    for (c in coords) builder.include(LatLng(c.lat, c.lon))
    mapa.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), margenPx))
}
