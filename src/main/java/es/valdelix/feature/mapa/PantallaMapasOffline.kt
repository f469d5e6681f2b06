/*
 * Draws the offline maps screen and the dialog that starts saving a new area, both as stateless
 * Compose views. Data comes in through parameters and every action goes out through callback
 * lambdas, so the caller does the downloading, pausing and deleting. The screen has two sections:
 * one card for the single vector patch, whose state picks one of three layouts, and one card per
 * saved image-based area, driven by its MapaGuardado fields. Deleting an area first asks for
 * confirmation, tracked in local state. The save dialog recomputes the tile count and size from
 * GestorMapasOffline whenever it recomposes, and it blocks requests that are unnamed or too large.
 */
package es.valdelix.feature.mapa

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Status colours used by the labels below: Verde for finished, Rojo for errors and Ambar for
 * partial or empty states. Rojo is internal rather than private, so other files in the module can
 * use it too.
 */
private val Verde = Color(0xFF2F7A3F)
internal val Rojo = Color(0xFFB3261E)
private val Ambar = Color(0xFFB26A00)

/**
 * Uses decimal megabytes (divides by 1,000,000, not 1,048,576) with one decimal and Spanish
 * formatting, so the separator is a comma: 2,500,000 bytes gives "2,5 MB".
 */
fun mbTexto(bytes: Long): String =
    "%.1f MB".format(Locale("es"), bytes / 1_000_000.0)

/**
 * Gestor de los mapas guardados para verlos sin red, con una sección propia
 * para la mancha del mapa vectorial (prueba).
 */
@Composable
fun PantallaMapasOffline(
    mapas: List<MapaGuardado>,
    onContinuar: (Long) -> Unit,
    onPausar: (Long) -> Unit,
    onBorrar: (Long) -> Unit,
    onIrA: (Limites) -> Unit,
    mancha: DescargaMancha.Estado,
    onDescargarMancha: () -> Unit,
    onBorrarMancha: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Area waiting for delete confirmation; when it is not null, the AlertDialog at the end of
    // this function is shown. remember keeps it across recompositions only.
    var borrando by remember { mutableStateOf<MapaGuardado?>(null) }

    // The whole page scrolls as one column, so both sections and every area card are composed at
    // once; no lazy list is used.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Mapas sin conexión", fontSize = 26.sp, fontWeight = FontWeight.Black)

        // ───────── mapa vectorial ─────────
        Card(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    "Mapa «Monte» (vectorial, prueba)",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Cartografía del IGN en vectorial, con nuestro estilo de " +
                        "alto contraste: curvas, caminos, sendas, arroyos, " +
                        "cercados y topónimos. Pesa poco y se ve nítida a " +
                        "cualquier zoom. De momento es una mancha de prueba " +
                        "de 10 × 10 km alrededor de tu paseo del 5 de octubre.",
                    style = MaterialTheme.typography.bodySmall
                )
                // Only one branch is shown, and the order matters: if descargando and instalada
                // were both true, the progress layout would win. Any other state offers the
                // download button.
                when {
                    mancha.descargando -> {
                        // The fraction is hechos/total, with 0 while total is still 0, which
                        // avoids a NaN from dividing by zero; 3 of 12 files gives 0.25.
                        LinearProgressIndicator(
                            progress = {
                                if (mancha.total > 0) {
                                    mancha.hechos.toFloat() / mancha.total
                                } else 0f
                            },
                            modifier = Modifier.fillMaxWidth()
                        )
                        // The file in progress is shown by its one-based position: with hechos = 3
                        // files done, the fourth is being fetched and the text reads "4 de 12".
                        Text(
                            "Bajando ${mancha.fichero} " +
                                "(${mancha.hechos + 1} de ${mancha.total})",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }

                    mancha.instalada -> {
                        Text(
                            "Instalada · ${mbTexto(mancha.bytesInstalados)}. " +
                                "El mapa ya la usa.",
                            color = Verde,
                            fontWeight = FontWeight.SemiBold
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The go-to button appears only when the patch reports its bounds;
                            // without limites, only the delete button is shown.
                            mancha.limites?.let { l ->
                                OutlinedButton(onClick = { onIrA(l) }) {
                                    Text("Ir a la zona")
                                }
                            }
                            TextButton(onClick = onBorrarMancha) {
                                Text("Borrar la mancha")
                            }
                        }
                    }

                    else -> {
                        Button(onClick = onDescargarMancha) {
                            Text("Descargar la mancha")
                        }
                    }
                }
                // The error line sits outside the when, so it appears under whichever layout is
                // active, for example under the download button after a failed attempt.
                mancha.error?.let {
                    Text(
                        "No se pudo bajar: $it",
                        color = Rojo,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        // ───────── mapas topográficos en imágenes ─────────
        Text(
            "Topográfico del IGN (imágenes)",
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            "Guarda el mapa de la zona antes de salir: en el monte no " +
                "hay cobertura. En la pestaña Mapa, encuadra la zona y " +
                "pulsa «Guardar esta zona». Con el mapa guardado, todo " +
                "lo demás funciona igual sin red."
        )
        // An empty list shows this hint instead of cards, and the loop below then draws nothing.
        if (mapas.isEmpty()) {
            Text(
                "Todavía no hay ninguna zona guardada.",
                color = Ambar,
                fontWeight = FontWeight.SemiBold
            )
        }

        // One card is drawn per saved area, in the order the caller supplies.
        for (m in mapas) {
            Card(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(m.nombre, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        // The label follows this precedence: error first, even for a complete
                        // area, then complete, then downloading, and otherwise partial. The colour
                        // follows the same order but has no downloading case, so "Bajando…" and "A
                        // medias" are both Ambar.
                        Text(
                            when {
                                m.error != null -> "Error"
                                m.completo -> "Lista"
                                m.descargando -> "Bajando…"
                                else -> "A medias"
                            },
                            color = when {
                                m.error != null -> Rojo
                                m.completo -> Verde
                                else -> Ambar
                            },
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // The summary line gives width × height in km from the bounds. Detail reads
                    // "alto" when zoomMaximo is ZOOM_DETALLE or higher, and "normal" otherwise. It
                    // ends with the size on disk from mbTexto.
                    Text(
                        "%.1f × %.1f km · detalle %s · %s".format(
                            Locale("es"),
                            m.limites.kmAncho(),
                            m.limites.kmAlto(),
                            if (m.zoomMaximo >= GestorMapasOffline.ZOOM_DETALLE) "alto" else "normal",
                            mbTexto(m.bytes)
                        )
                    )
                    // A creadoMs of 0 or less is treated as unknown, and the date line is left
                    // out. The formatter is built on each recomposition and uses the device time
                    // zone.
                    if (m.creadoMs > 0) {
                        Text(
                            "Guardado el " +
                                SimpleDateFormat("d/M/yyyy", Locale("es"))
                                    .format(Date(m.creadoMs)),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }

                    // Progress appears only for unfinished areas with a known tile count. The
                    // fraction is clamped to 0..1, so a done count above the total cannot overfill
                    // the bar; 1,500 of 6,000 tiles gives 0.25.
                    if (!m.completo && m.teselasTotales > 0) {
                        LinearProgressIndicator(
                            progress = {
                                (m.teselasHechas.toFloat() / m.teselasTotales)
                                    .coerceIn(0f, 1f)
                            },
                            modifier = Modifier.fillMaxWidth()
                        )
                        Text(
                            "${m.teselasHechas} de ${m.teselasTotales} trozos",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The error text is shown exactly as stored; the status label above already
                    // reads "Error".
                    m.error?.let {
                        Text(
                            it,
                            color = Rojo,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // las zonas con id negativo no ofrecen acciones
                        if (m.id >= 0) {
                            // Go-to hands the area's saved bounds to the caller.
                            OutlinedButton(onClick = { onIrA(m.limites) }) {
                                Text("Ir a la zona")
                            }
                            // Resume or pause is offered only for unfinished areas, and
                            // descargando decides which of the two appears. A complete area offers
                            // only go-to and delete.
                            if (!m.completo) {
                                if (m.descargando) {
                                    OutlinedButton(onClick = { onPausar(m.id) }) {
                                        Text("Pausar")
                                    }
                                } else {
                                    Button(onClick = { onContinuar(m.id) }) {
                                        Text("Seguir")
                                    }
                                }
                            }
                            // This only records the area. The actual onBorrar call waits for
                            // confirmation in the dialog below.
                            TextButton(onClick = { borrando = m }) { Text("Borrar") }
                        }
                    }
                }
            }
        }

        // Attribution line, plus a note that each area stores every level from country view down
        // to the chosen detail.
        Text(
            "Mapa: Mapa Topográfico Nacional del IGN (CC BY 4.0). " +
                "Cada zona guarda del nivel de país al de detalle elegido.",
            style = MaterialTheme.typography.bodySmall
        )
    }

    // Confirming calls onBorrar with the area id and clears borrando; dismissing or pressing
    // Cancelar only clears it. The dialog uses the MapaGuardado captured when Borrar was tapped,
    // so its name and size are the values from that moment.
    borrando?.let { m ->
        AlertDialog(
            onDismissRequest = { borrando = null },
            title = { Text("¿Borrar «${m.nombre}»?") },
            text = {
                Text(
                    "Se libera ${mbTexto(m.bytes)}. Sin red, esa zona " +
                        "dejará de verse."
                )
            },
            confirmButton = {
                Button(onClick = {
                    onBorrar(m.id)
                    borrando = null
                }) { Text("Borrar") }
            },
            dismissButton = {
                TextButton(onClick = { borrando = null }) { Text("Cancelar") }
            }
        )
    }
}

/**
 * Diálogo para elegir el nombre de la zona y el nivel de detalle antes de
 * empezar a bajar las teselas de la que se está viendo.
 */
@Composable
fun DialogoGuardarZona(
    limites: Limites,
    onGuardar: (nombre: String, zoom: Int) -> Unit,
    onCerrar: () -> Unit
) {
    // The name starts empty, which keeps the confirm button disabled until something non-blank is
    // typed.
    var nombre by remember { mutableStateOf("") }
    // The default zoom is ZOOM_NORMAL, shown as "Normal". The chips only allow it or ZOOM_DETALLE.
    var zoom by remember { mutableIntStateOf(GestorMapasOffline.ZOOM_NORMAL) }

    // Both estimates come from the current bounds and the chosen zoom on every recomposition, so
    // switching chips updates the numbers and the size check at once.
    val teselas = GestorMapasOffline.teselas(limites, zoom)
    val bytes = GestorMapasOffline.bytesEstimados(limites, zoom)
    // Above 60,000 tiles the request is refused: the red warning appears and the confirm button is
    // disabled. The limit checks the tile count, not the bytes.
    val demasiado = teselas > 60_000L

    AlertDialog(
        onDismissRequest = onCerrar,
        title = { Text("Guardar esta zona") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Lo que se ve ahora: %.1f × %.1f km.".format(
                        Locale("es"),
                        limites.kmAncho(),
                        limites.kmAlto()
                    )
                )
                // Input is cut to 30 characters on each change, so pasted text keeps only its
                // first 30. The name is trimmed only on confirm, so surrounding spaces count
                // toward the 30 here but are dropped from what onGuardar receives.
                OutlinedTextField(
                    value = nombre,
                    onValueChange = { nombre = it.take(30) },
                    label = { Text("Nombre") },
                    singleLine = true
                )
                Text("Detalle", fontWeight = FontWeight.Bold)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    FilterChip(
                        selected = zoom == GestorMapasOffline.ZOOM_NORMAL,
                        onClick = { zoom = GestorMapasOffline.ZOOM_NORMAL },
                        label = { Text("Normal") }
                    )
                    FilterChip(
                        selected = zoom == GestorMapasOffline.ZOOM_DETALLE,
                        onClick = { zoom = GestorMapasOffline.ZOOM_DETALLE },
                        label = { Text("Alto") }
                    )
                }
                // These figures are estimates shown before any download starts; they change with
                // the selected chip.
                Text(
                    "Unos $teselas trozos, ${mbTexto(bytes)} aproximadamente." +
                        " Conviene bajarlo con wifi.",
                    style = MaterialTheme.typography.bodySmall
                )
                // The warning appears together with the disabled confirm button, so the user sees
                // why saving is blocked.
                if (demasiado) {
                    Text(
                        "Es demasiado grande. Acerca el mapa a la zona que " +
                            "te interesa o baja el detalle.",
                        color = Rojo
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onGuardar(nombre.trim(), zoom) },
                enabled = nombre.isNotBlank() && !demasiado
            ) { Text("Empezar a bajar") }
        },
        dismissButton = {
            TextButton(onClick = onCerrar) { Text("Cancelar") }
        }
    )
}
