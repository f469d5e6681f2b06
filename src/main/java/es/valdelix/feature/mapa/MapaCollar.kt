package es.valdelix.feature.mapa

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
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
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import es.valdelix.domain.METROS_POR_GRADO
import es.valdelix.domain.radianes
import java.util.Locale
import kotlin.math.cos
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

private val ColorCollar = Color(0xFFE0590D)
private val ColorViejo = Color(0xFF8A8F8A)
private val ColorYo = Color(0xFF1F6FB2)
private val ColorRastro = Color(0xFF7B3FA0)
private val ColorSegura = Color(0xFF2F7A3F)
private val ColorActivo = Color(0xFF2B5234)

/**
 * Mapa del collar: el estilo pedido ([estiloJson], JSON o URL) o el ráster del IGN, y encima
 * el rastro, las zonas, mi posición y el collar con su etiqueta. Un toque sobre el collar abre
 * su ficha; dejar el dedo marca un punto para una zona nueva.
 */
@Composable
fun MapaCollar(
    collar: Punto?,
    datoViejo: Boolean,
    etiqueta: String,
    rastro: List<Punto>,
    yo: Punto?,
    onTocarCollar: () -> Unit,
    zonas: List<ZonaMapa>,
    onMantener: (Punto) -> Unit,
    onGuardarMapa: (Limites) -> Unit,
    irA: Limites?,
    modoSol: Boolean,
    onModoSol: (Boolean) -> Unit,
    estiloJson: String?,
    zoomInicial: Double,
    diagnostico: Boolean,
    modifier: Modifier = Modifier,
) {
    val contexto = LocalContext.current
    val densidad = LocalDensity.current.density
    val ciclo = LocalLifecycleOwner.current.lifecycle

    // Los oyentes del mapa se registran una vez y leen siempre los valores vigentes.
    val collarActual by rememberUpdatedState(collar)
    val tocarCollar by rememberUpdatedState(onTocarCollar)
    val mantener by rememberUpdatedState(onMantener)

    val mapView = remember {
        MapLibre.getInstance(contexto)
        MapView(contexto)
    }
    val mapa = remember { mutableStateOf<MapLibreMap?>(null) }
    var movimiento by remember { mutableIntStateOf(0) }
    // La cámara se centra una sola vez, en cuanto se conoce el collar o mi posición.
    var centrado by remember { mutableStateOf(false) }

    DisposableEffect(ciclo, mapView) {
        val observador = LifecycleEventObserver { _, evento ->
            when (evento) {
                Lifecycle.Event.ON_CREATE -> mapView.onCreate(null)
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        ciclo.addObserver(observador)
        LiberarMapa(ciclo, observador, mapView, mapa)
    }

    LaunchedEffect(mapView) {
        mapView.getMapAsync { m ->
            m.uiSettings.isRotateGesturesEnabled = false
            m.uiSettings.isTiltGesturesEnabled = false
            m.addOnCameraMoveListener { movimiento++ }
            m.addOnCameraIdleListener { movimiento++ }
            m.addOnMapClickListener { punto ->
                // Toca el collar si cae a menos de 32 dp de su marca.
                val c = collarActual ?: return@addOnMapClickListener false
                val a = m.projection.toScreenLocation(LatLng(c.lat, c.lon))
                val b = m.projection.toScreenLocation(punto)
                val cerca = Offset(a.x - b.x, a.y - b.y).getDistance() <= 32 * densidad
                if (cerca) tocarCollar()
                cerca
            }
            m.addOnMapLongClickListener { punto ->
                mantener(Punto(punto.latitude, punto.longitude))
                true
            }
            mapa.value = m
        }
    }

    // Estilo: JSON propio (mancha «Monte»), URL (demotiles) o el ráster del IGN.
    LaunchedEffect(mapa.value, estiloJson) {
        val m = mapa.value ?: return@LaunchedEffect
        val estilo = when {
            estiloJson == null -> Style.Builder().fromJson(EstiloBase.IGN_MTN_EN_LINEA)
            estiloJson.trimStart().startsWith("{") -> Style.Builder().fromJson(estiloJson)
            else -> Style.Builder().fromUri(estiloJson)
        }
        m.setStyle(estilo) { movimiento++ }
    }

    LaunchedEffect(mapa.value, collar ?: yo) {
        val m = mapa.value ?: return@LaunchedEffect
        val centro = collar ?: yo ?: return@LaunchedEffect
        if (centrado) return@LaunchedEffect
        m.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(centro.lat, centro.lon), zoomInicial))
        centrado = true
    }

    // Ajustes → «Ir a la zona»: vuela a esos límites.
    LaunchedEffect(mapa.value, irA) {
        val m = mapa.value ?: return@LaunchedEffect
        val l = irA ?: return@LaunchedEffect
        m.animateCamera(
            CameraUpdateFactory.newLatLngBounds(LatLngBounds.from(l.norte, l.este, l.sur, l.oeste), (32 * densidad).toInt()),
        )
    }

    val medidor = rememberTextMeasurer()
    Box(modifier.fillMaxSize()) {
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())

        mapa.value?.let { m ->
            Canvas(Modifier.fillMaxSize()) {
                movimiento // se lee para redibujar al mover la cámara
                val proyeccion = m.projection
                fun aPantalla(p: Punto) = proyeccion.toScreenLocation(LatLng(p.lat, p.lon)).let { Offset(it.x, it.y) }

                for (z in zonas) {
                    val color = if (z.prohibida) Rojo else ColorSegura
                    val radio = (z.radioM / proyeccion.getMetersPerPixelAtLatitude(z.centro.lat)).toFloat()
                    val centro = aPantalla(z.centro)
                    drawCircle(color.copy(alpha = if (z.enAlarma) 0.35f else 0.15f), radio, centro)
                    drawCircle(color, radio, centro, style = Stroke(if (z.enAlarma) 5.dp.toPx() else 2.dp.toPx()))
                }
                if (rastro.size >= 2) {
                    val camino = Path()
                    rastro.forEachIndexed { i, p ->
                        val o = aPantalla(p)
                        if (i == 0) camino.moveTo(o.x, o.y) else camino.lineTo(o.x, o.y)
                    }
                    drawPath(camino, ColorRastro, style = Stroke(if (modoSol) 5.dp.toPx() else 3.dp.toPx()))
                }
                yo?.let {
                    drawCircle(Color.White, 9.dp.toPx(), aPantalla(it))
                    drawCircle(ColorYo, 7.dp.toPx(), aPantalla(it))
                }
                collar?.let {
                    val o = aPantalla(it)
                    drawCircle(Color.White, 13.dp.toPx(), o)
                    drawCircle(if (datoViejo) ColorViejo else ColorCollar, 11.dp.toPx(), o)
                    if (etiqueta.isNotEmpty()) {
                        drawText(
                            medidor, etiqueta, o + Offset(15.dp.toPx(), -8.dp.toPx()),
                            TextStyle(color = Color(0xFF1B1F1C), fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                background = Color(0xCCFFFFFF)),
                        )
                    }
                }
            }
        }

        Column(
            Modifier.align(Alignment.BottomEnd).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Boton(R.drawable.ic_descargar, "Guardar esta zona", "Guardar") {
                mapa.value?.let { onGuardarMapa(it.projection.visibleRegion.latLngBounds.aLimites()) }
            }
            Boton(R.drawable.ic_mi_posicion, "Mi posición", "Yo") {
                val m = mapa.value
                if (m != null && yo != null) {
                    m.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(yo.lat, yo.lon), m.cameraPosition.zoom))
                }
            }
            Boton(R.drawable.ic_sol, if (modoSol) "Quitar modo sol" else "Modo sol", "Sol", activo = modoSol) {
                onModoSol(!modoSol)
            }
            Boton(R.drawable.ic_ver_todo, "Ver todo", "Todo") {
                val m = mapa.value ?: return@Boton
                // Cada zona entra con su círculo: el centro ± el radio en grados.
                val bordes = zonas.flatMap { z ->
                    val dLat = z.radioM / METROS_POR_GRADO
                    val dLon = dLat / cos(radianes(z.centro.lat))
                    listOf(Punto(z.centro.lat + dLat, z.centro.lon + dLon), Punto(z.centro.lat - dLat, z.centro.lon - dLon))
                }
                val puntos = (listOfNotNull(collar, yo) + rastro + bordes).distinct()
                when (puntos.size) {
                    0 -> Unit
                    1 -> m.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(LatLng(puntos[0].lat, puntos[0].lon), m.cameraPosition.zoom),
                    )
                    else -> {
                        val limites = LatLngBounds.Builder()
                        puntos.forEach { limites.include(LatLng(it.lat, it.lon)) }
                        m.animateCamera(CameraUpdateFactory.newLatLngBounds(limites.build(), (64 * densidad).toInt()))
                    }
                }
            }
        }

        Column(
            Modifier.align(Alignment.BottomStart).padding(4.dp)
                .background(Color(0xCCFFFFFF)).padding(horizontal = 6.dp, vertical = 2.dp),
        ) {
            // Solo en la demo: zoom y centro de la cámara.
            if (diagnostico) {
                movimiento
                mapa.value?.cameraPosition?.let { c ->
                    Text(
                        "z %.1f · %.5f, %.5f".format(Locale.US, c.zoom, c.target?.latitude, c.target?.longitude),
                        color = Color(0xFF1B1F1C), fontSize = 10.sp,
                    )
                }
            }
            if (estiloJson == null) Text(EstiloBase.ATRIBUCION, color = Color(0xFF1B1F1C), fontSize = 10.sp)
        }
    }
}

@Composable
private fun Boton(icono: Int, descripcion: String, palabra: String, activo: Boolean = false, onClick: () -> Unit) {
    SmallFloatingActionButton(
        onClick = onClick,
        containerColor = if (activo) ColorActivo else Color.White,
        contentColor = if (activo) Color.White else Color(0xFF1B1F1C),
    ) {
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(icono), contentDescription = descripcion, tint = Color.Unspecified)
            Text(palabra, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp))
        }
    }
}
