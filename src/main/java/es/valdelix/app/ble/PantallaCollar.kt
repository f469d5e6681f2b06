/*
 * Builds the Compose screens that show a tracking collar received over Bluetooth: a map screen
 * with a floating status card and a scrolling detail screen. Both take a read-only EstadoReceptor
 * plus the phone's own Location, and send every action upward through callbacks. rememberAhora
 * ticks once per second, so all "hace …" ages and the stale-data colours are recomputed from
 * recibidaMs without any new frame arriving. resumenConexion, haceTexto and distanciaTexto are
 * plain functions that both screens share, and FichaCollar is the common detail block placed in
 * the map's bottom sheet and in the detail screen.
 */
package es.valdelix.app.ble

import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.valdelix.app.zonas.AjustesZonas
import es.valdelix.app.zonas.CentroPosible
import es.valdelix.app.zonas.EditorZona
import es.valdelix.app.zonas.TipoZona
import es.valdelix.app.zonas.Zona
import es.valdelix.feature.mapa.DialogoGuardarZona
import es.valdelix.feature.mapa.Limites
import es.valdelix.feature.mapa.MapaCollar
import es.valdelix.feature.mapa.Punto
import es.valdelix.feature.mapa.ZonaMapa
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * Status palette shared by the screens: Verde for a live collar, Rojo for alarms and stale data,
 * Ambar for waiting or degraded states.
 */
val Verde = Color(0xFF2F7A3F)
val Rojo = Color(0xFFB3261E)
val Ambar = Color(0xFFB26A00)

/** Cuánto puede tardar una trama en llegar sin que alarmemos. El collar,
 * parado, emite cada minuto; en movimiento cada 10 s. */
const val SEGUNDOS_DATO_VIEJO = 150L

/** En modo ahorro el collar emite cada 2 min, así que este modo usa un
 * listón más amplio que el normal. */
const val SEGUNDOS_DATO_VIEJO_AHORRO = 330L

/**
 * La etiqueta grande y su color, a partir de estado.fase. La usan tanto el
 * mapa como esta vista.
 */
fun resumenConexion(
    e: EstadoReceptor,
    haceS: Long?,
): Pair<String, Color> = when (e.fase) {
    // Each non-connected phase gets a fixed label; only CONECTADO looks at the age of the last
    // frame.
    FaseBle.SIN_PERMISO -> "Falta el permiso de Bluetooth" to Rojo
    FaseBle.BLUETOOTH_APAGADO -> "Bluetooth apagado" to Rojo
    FaseBle.BUSCANDO -> "Buscando el receptor…" to Ambar
    FaseBle.CONECTANDO -> "Conectando con el receptor…" to Ambar
    FaseBle.CONECTADO -> when {
        // haceS is null until the first frame arrives, so a connected receiver with no frame yet
        // shows amber rather than red.
        haceS == null -> "Receptor conectado · esperando al collar" to Ambar
        // Con otro listón distinto según el modo en que esté (ver arriba).
        haceS > (if (e.ultima?.modo == ReceptorBle.MODO_AHORRO)
            SEGUNDOS_DATO_VIEJO_AHORRO else SEGUNDOS_DATO_VIEJO) ->
            "Receptor conectado · collar sin señal" to Rojo
        else -> "Conectado · collar en línea" to Verde
    }
}

/** Reloj (elapsedRealtime) que avanza cada segundo. */
@Composable
fun rememberAhora(): Long {
    // produceState runs this loop in a coroutine tied to the composition, so it stops when the
    // caller leaves the screen; each new value recomposes whoever reads the result.
    val ahora by produceState(SystemClock.elapsedRealtime()) {
        while (true) {
            value = SystemClock.elapsedRealtime()
            delay(1_000)
        }
    }
    return ahora
}

/**
 * Picks units by magnitude and truncates the rest, e.g. 125 → "hace 2 min 5 s" and 3725 → "hace 1
 * h 2 min" (the seconds are dropped above an hour); a negative input falls into the first branch
 * unchanged.
 */
fun haceTexto(segundos: Long): String = when {
    segundos < 60 -> "hace $segundos s"
    segundos < 3600 -> "hace ${segundos / 60} min ${segundos % 60} s"
    else -> "hace ${segundos / 3600} h ${(segundos % 3600) / 60} min"
}

/**
 * Eight compass sectors, clockwise from north in 45° steps; the index arithmetic in distanciaTexto
 * depends on this order.
 */
private val RUMBOS = listOf("N", "NE", "E", "SE", "S", "SO", "O", "NO")

/** Distancia y rumbo desde mi posición hasta el collar, o null si falta alguna de las dos. */
fun distanciaTexto(yo: Location?, l: LecturaCollar?): String? {
    // The smart cast on l after the first check lets l.latitud and l.longitud be used as non-null
    // values further down.
    if (l?.latitud == null || l.longitud == null) return null
    val miPos = yo ?: return null
    // distanceBetween writes the distance in metres into r[0] and the initial bearing in degrees,
    // from -180 to 180, into r[1].
    val r = FloatArray(2)
    Location.distanceBetween(miPos.latitude, miPos.longitude, l.latitud, l.longitud, r)
    // The bearing is normalised to 0–360, shifted half a sector and divided into 45° sectors; % 8
    // wraps the top sector back to N, e.g. -100° → 260° → 282.5/45 = 6 → "O", and 350° → 8 → "N".
    val rumbo = RUMBOS[(((r[1] + 360) % 360 + 22.5f) / 45f).toInt() % 8]
    // Metres are truncated below 1 km; above it the Spanish locale gives a decimal comma, e.g.
    // 1234.5 m → "1,23 km", and the result reads like "1,23 km al NE".
    val metros = if (r[0] < 1000) "${r[0].toInt()} m" else "%.2f km".format(Locale("es"), r[0] / 1000)
    return "$metros al $rumbo"
}

/**
 * El mapa con el collar, la tarjeta de estado arriba y la ficha del collar
 * al tocarla.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("CyclomaticComplexMethod")
fun PantallaMapa(
    estado: EstadoReceptor,
    yo: Location?,
    ajustes: AjustesZonas,
    enAlarma: Set<String>,
    onPedirModo: (Int) -> Unit,
    onGuardarZona: (Zona) -> Unit,
    onGuardarMapa: (nombre: String, limites: Limites, zoom: Int) -> Unit,
    irA: Limites?,
    modoSol: Boolean,
    onModoSol: (Boolean) -> Unit,
    estiloJson: String?,
    zoomInicial: Double,
    diagnostico: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Recomposes this screen every second so the card's age text and the stale flag keep moving.
    val ahora = rememberAhora()

    // These three local states each open one overlay (bottom sheet, save-map dialog, zone editor)
    // and are reset to false/null by that overlay's own callbacks.
    var fichaAbierta by remember { mutableStateOf(false) }

    // El punto donde se ha dejado el dedo para crear una zona.
    var zonaNuevaEn by remember { mutableStateOf<Punto?>(null) }

    // El rectángulo de encuadre que se está guardando.
    var mapaAGuardar by remember { mutableStateOf<Limites?>(null) }
    // The last frame with a fix can be older than ultima; the map marker and the distance use it,
    // while ages and battery come from ultima.
    val conPosicion = estado.ultimaConFix
    val ultima = estado.ultima
    // Seconds since the last frame of any kind, or null before the first one.
    val haceUltima = ultima?.let { (ahora - it.recibidaMs) / 1000 }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The !! on latitud/longitud rely on ultimaConFix only holding frames with both
        // coordinates; a null there would throw.
        MapaCollar(
            collar = conPosicion?.let { Punto(it.latitud!!, it.longitud!!) },
            // Dato viejo si la última trama pasa del listón o no trae posición.
            datoViejo = (haceUltima ?: 0) > SEGUNDOS_DATO_VIEJO ||
                ultima?.conFix != true,
            etiqueta = conPosicion?.let { "Collar ${it.id}" }.orEmpty(),
            rastro = estado.rastro.map { Punto(it.latitud, it.longitud) },
            yo = yo?.let { Punto(it.latitude, it.longitude) },
            onTocarCollar = { fichaAbierta = true },
            zonas = ajustes.zonas.map {
                // A zone counts as alarming when its id is in enAlarma; the map only receives the
                // flag and does not compute it.
                ZonaMapa(
                    nombre = it.nombre,
                    centro = Punto(it.latitud, it.longitud),
                    radioM = it.radioM,
                    prohibida = it.tipo == TipoZona.PROHIBIDA,
                    enAlarma = it.id in enAlarma,
                )
            },
            onMantener = { zonaNuevaEn = it },
            onGuardarMapa = { mapaAGuardar = it },
            irA = irA,
            modoSol = modoSol,
            onModoSol = onModoSol,
            estiloJson = estiloJson,
            zoomInicial = zoomInicial,
            diagnostico = diagnostico,
        )

        // Estado de un vistazo, siempre arriba.
        Card(
            onClick = { if (estado.ultima != null) fichaAbierta = true },
            modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(10.dp),
            colors = CardDefaults.cardColors(containerColor = if (modoSol) Color.White
                else Color(0xF2FFFFFF)),
        ) {
            // The status line uses the mode-aware threshold inside resumenConexion, while
            // datoViejo above always compares against SEGUNDOS_DATO_VIEJO.
            Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                resumenConexion(estado, haceUltima).let { (texto, color) ->
                    Text(
                        text = texto, color = color, fontSize = if (modoSol) 20.sp else 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Las zonas que están sonando, en grande.
                ajustes.zonas.filter { it.id in enAlarma }.forEach { zona ->
                    val accion = if (zona.tipo == TipoZona.SEGURA) "FUERA de "
                        else "DENTRO de "
                    // A SEGURA zone alarms when the collar has left it and any other type when it
                    // has entered, so the text reads "FUERA de «Casa»" or "DENTRO de «Río»".
                    Text(
                        "$accion«${zona.nombre}»", color = Rojo,
                        fontSize = 17.sp, fontWeight = FontWeight.Black,
                    )
                }
                // Before the first frame the card gives usage hints instead of data, and tapping
                // it does nothing because its onClick checks estado.ultima.
                if (ultima == null) {
                    Text(
                        "Cuando llegue la primera posición, el collar aparecerá en el " +
                            "mapa. Deja el dedo sobre el mapa para crear una zona.",
                        fontSize = 14.sp,
                    )
                } else {
                    // Joins whatever is available into one line, e.g. "hace 12 s · a 340 m al NE ·
                    // batería 80 % · sin GPS"; the distance part is left out when either position
                    // is missing.
                    val datos = buildList {
                        // haceUltima is non-null here because ultima is non-null; the ?: 0 only
                        // satisfies the type.
                        add(haceTexto(haceUltima ?: 0))
                        distanciaTexto(yo, conPosicion)?.let { add("a $it") }
                        add("batería ${ultima.bateria} %")
                        if (!ultima.conFix) add("sin GPS")
                    }.joinToString(" · ")
                    Text(
                        datos, fontSize = if (modoSol) 20.sp else 15.sp,
                        fontWeight = if (modoSol) FontWeight.Bold else FontWeight.Normal,
                    )
                    // Solo aparece si el receptor informa del modo.
                    nombreModo(ultima.modo)?.let {
                        Text(
                            "Modo $it", fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Text(
                        "Toca el collar para ver su ficha",
                        color = Color(0xFF5A6457), fontSize = 12.sp,
                    )
                }
            }
        }
    }

    // The sheet is shown only while fichaAbierta is true; a swipe or outside tap resets it through
    // onDismissRequest.
    if (fichaAbierta) {
        ModalBottomSheet(onDismissRequest = { fichaAbierta = false }) {
            Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp).navigationBarsPadding()) {
                FichaCollar(estado, yo, ahora, onPedirModo)
            }
        }
    }

    // The limits captured here are passed back with the chosen name and zoom, and clearing
    // mapaAGuardar afterwards removes the dialog.
    mapaAGuardar?.let { limites ->
        DialogoGuardarZona(
            limites,
            onGuardar = { nombre, zoom ->
                onGuardarMapa(nombre, limites, zoom)
                mapaAGuardar = null
            },
            onCerrar = { mapaAGuardar = null },
        )
    }

    // La zona nueva se centra donde se ha dejado el dedo.
    zonaNuevaEn?.let { punto ->
        EditorZona(
            zona = null,
            centros = listOf(
                CentroPosible("El punto que has marcado", punto.lat, punto.lon),
            ),
            onGuardar = { onGuardarZona(it); zonaNuevaEn = null },
            onBorrar = null,
            onCerrar = { zonaNuevaEn = null },
        )
    }
}

/** null si el receptor no informa del modo. */
fun nombreModo(modo: Int?): String? = when (modo) {
    // Any code other than these three, including null, gives null and the caller hides the mode
    // line.
    ReceptorBle.MODO_NORMAL -> "normal"
    ReceptorBle.MODO_LIVE -> "LIVE"
    ReceptorBle.MODO_AHORRO -> "ahorro"
    else -> null
}

/**
 * Marca el modo pedido o, si no hay ninguno, el que informa la última trama.
 * El cambio entra tras la siguiente trama del collar, no al pulsar.
 */
@Composable
fun SelectorModo(estado: EstadoReceptor, onPedirModo: (Int) -> Unit) {
    // confirmado is what the collar last reported; marcado prefers the pending request, so the
    // chip follows the tap at once even before the collar switches.
    val confirmado = estado.ultima?.modo
    val marcado = estado.modoPedido ?: confirmado

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Modo de seguimiento", fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Labels are fixed per chip; each tap sends the request through onPedirModo and does
            // not change local state.
            FilterChip(marcado == ReceptorBle.MODO_NORMAL,
                { onPedirModo(ReceptorBle.MODO_NORMAL) }, label = { Text("A") })
            FilterChip(marcado == ReceptorBle.MODO_LIVE,
                { onPedirModo(ReceptorBle.MODO_LIVE) }, label = { Text("LIVE") })
            FilterChip(marcado == ReceptorBle.MODO_AHORRO,
                { onPedirModo(ReceptorBle.MODO_AHORRO) }, label = { Text("Ahorro") })
        }
        // The explanation follows marcado, so it describes the requested mode while the order is
        // still pending.
        Text(
            when (marcado) {
                ReceptorBle.MODO_LIVE -> "Posición cada 7 segundos. Gasta más " +
                    "batería y se apaga solo a los 5 minutos; pulsa LIVE otra vez " +
                    "para alargarlo."
                ReceptorBle.MODO_AHORRO -> "Posición cada 2 minutos. Entre una y " +
                    "otra el collar apaga el GPS y la radio."
                ReceptorBle.MODO_NORMAL -> "Posición cada 10 segundos en movimiento " +
                    "y cada minuto si está quieto."
                else -> "Este receptor no informa del modo: actualiza su " +
                    "firmware para poder cambiarlo."
            },
            style = MaterialTheme.typography.bodySmall,
        )
        // The pending notice shows while a request exists and the collar has not yet reported that
        // same mode, e.g. confirmed ahorro with LIVE requested shows it with the 2-minute suffix.
        if (estado.modoPedido != null && (confirmado == null || estado.modoPedido != confirmado)) {
            Text(
                "Orden enviada. El collar la recibe después de su siguiente " +
                    "trama" + if (confirmado == ReceptorBle.MODO_AHORRO)
                        " (en ahorro puede tardar 2 minutos)." else ".",
                color = Ambar, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
fun PantallaCollar(
    estado: EstadoReceptor,
    yo: Location?,
    onPedirPermisos: () -> Unit,
    onPedirModo: (Int) -> Unit,
    onBorrarRastro: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Feeds both the status card and FichaCollar so their ages advance together.
    val ahora = rememberAhora()

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                // Same age calculation as the map card, so both screens give the same label for
                // the same state.
                val haceUltima = estado.ultima?.let { (ahora - it.recibidaMs) / 1000 }
                val (texto, color) = resumenConexion(estado, haceUltima)
                Text(texto, color = color, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                if (estado.detalle.isNotBlank()) {
                    Text(estado.detalle, style = MaterialTheme.typography.bodySmall)
                }
                // The permission button appears only in the SIN_PERMISO phase; other failure
                // phases show text only.
                if (estado.fase == FaseBle.SIN_PERMISO) {
                    Button(onClick = onPedirPermisos, modifier = Modifier.padding(top = 8.dp)) {
                        Text("Conceder permisos")
                    }
                }
                Text(
                    "La conexión sigue activa con la pantalla apagada. Para cortarla, " +
                        "pulsa «Desconectar» en el aviso de Valdelix.",
                    modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        val ultima = estado.ultima
        // Without a frame FichaCollar would compose nothing, so this hint takes its place.
        if (ultima == null) {
            Text(
                "Todavía no ha llegado ninguna trama del collar. El receptor reenvía " +
                    "cada una en cuanto la recibe: cada 10 segundos si el collar se " +
                    "mueve y cada minuto si está quieto.",
                style = MaterialTheme.typography.bodyLarge,
            )
        } else {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) { FichaCollar(estado, yo, ahora, onPedirModo) }
            }
        }

        // El camino guardado, con la opción de borrarlo.
        if (estado.rastro.isNotEmpty()) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The count and the delete button appear only when the stored trail has
                    // points.
                    Text("Camino guardado: ${estado.rastro.size} puntos", fontWeight = FontWeight.Bold)
                    Text(
                        "Se conserva aunque cierres la app. Bórralo al empezar una salida nueva.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Button(onClick = onBorrarRastro) { Text("Borrar camino guardado") }
                }
            }
        }
    }
}

@Composable
fun FichaCollar(
    estado: EstadoReceptor,
    yo: Location?,
    ahora: Long,
    onPedirModo: (Int) -> Unit,
) {
    // Returns before composing anything when there is no frame yet.
    val l = estado.ultima ?: return
    val contexto = LocalContext.current
    // Clamped at zero so a recibidaMs slightly ahead of ahora never shows as a negative age.
    val hace = ((ahora - l.recibidaMs) / 1000).coerceAtLeast(0)
    val conPosicion = estado.ultimaConFix

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Collar ${l.id}", fontSize = 28.sp, fontWeight = FontWeight.Black)

        // The red threshold is SEGUNDOS_DATO_VIEJO, regardless of mode.
        Text(
            "Última trama ${haceTexto(hace)}",
            color = if (hace > SEGUNDOS_DATO_VIEJO) Rojo else MaterialTheme.colorScheme.onSurface,
            fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
        )
        // Uses the last frame with a fix, so the distance can still show while the newest frame
        // lacks GPS.
        distanciaTexto(yo, conPosicion)?.let { Dato("Distancia desde ti", it, destacado = true) }

        HorizontalDivider()

        SelectorModo(estado, onPedirModo)

        HorizontalDivider()

        // Speed is optional in a frame and its row is left out when absent; the Spanish locale
        // writes e.g. "3,4 km/h".
        l.velocidadKmh?.let { Dato("Velocidad", "%.1f km/h".format(Locale("es"), it)) }
        Dato("Movimiento", if (l.enMovimiento) "en movimiento" else "quieto")
        // Battery below 20 % turns red; at exactly 20 it stays the default colour.
        Dato("Batería del collar", "${l.bateria} %", color = if (l.bateria < 20) Rojo else null)
        // Señal del enlace entre receptor y collar.
        l.rssi?.let { db ->
            val snr = l.snr?.let { " · SNR $it dB" }.orEmpty()
            // SNR is appended only when the frame carries it, e.g. "-92 dBm · SNR 7 dB".
            Dato("Señal de radio", "$db dBm$snr")
        }
        Dato(
            "GPS",
            if (l.conFix) "con posición${l.satelites?.let { " · $it satélites" } ?: ""}" else "sin posición",
            color = if (l.conFix) null else Ambar,
        )
        // estado.lecturas is taken as received; this block does not count frames.
        Dato("Tramas recibidas", "${estado.lecturas}")

        HorizontalDivider()

        val pos = conPosicion
        if (pos?.latitud != null && pos.longitud != null) {
            // Si la última trama no trae posición, se enseña la última conocida
            // y se avisa.
            val ojo = !l.conFix
            Text(
                if (ojo) "Última posición conocida" else "Posición",
                color = if (ojo) Ambar else Verde, fontWeight = FontWeight.Bold,
            )
            // Locale.US keeps a decimal point, with five decimals for both coordinates.
            Text(
                "%.5f, %.5f".format(Locale.US, pos.latitud, pos.longitud),
                fontSize = 20.sp, fontFamily = FontFamily.Monospace,
            )
            // The geo URI is also formatted with Locale.US because a decimal comma would merge the
            // latitude and longitude; the parenthesised text labels the pin.
            Button(onClick = {
                val uri = Uri.parse(
                    "geo:%f,%f?q=%f,%f(Collar %d)".format(
                        Locale.US, pos.latitud, pos.longitud, pos.latitud, pos.longitud, l.id,
                    ),
                )
                runCatching {
                    // runCatching swallows any exception from startActivity, such as no app
                    // handling geo URIs, so the tap then simply does nothing.
                    contexto.startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            }) { Text("Abrir en mapas") }
        } else {
            // Reached only when no frame with a fix has ever arrived.
            Text(
                "El collar todavía no ve satélites. A cielo abierto suele tardar " +
                    "un par de minutos.",
                color = Ambar,
            )
        }
    }
}

@Composable
private fun Dato(
    nombre: String,
    valor: String,
    destacado: Boolean = false,
    color: Color? = null,
) {
    // Label on the left and value on the right across the full width; a null colour falls back to
    // the theme's onSurface.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically) {
        Text(nombre, fontSize = 17.sp)
        Text(
            valor,
            color = color ?: MaterialTheme.colorScheme.onSurface,
            fontWeight = if (destacado) FontWeight.Black else FontWeight.SemiBold,
            fontSize = if (destacado) 22.sp else 17.sp,
        )
    }
}
