/*
 * Shows the zone list with the automatic-LIVE switch, and opens a dialog to create, edit or delete
 * a zone. PantallaZonas keeps two pieces of local state, `editando` and `creando`, which decide
 * whether an EditorZona dialog is shown and in which mode. Each zone card shows its type and
 * radius, plus an alarm line when its id is in `enAlarma`. EditorZona keeps its own draft of the
 * fields and builds a new Zona when saved. Saving or deleting calls the caller's callback first
 * and then clears that state, which closes the dialog; the list only changes when the caller
 * updates `ajustes`.
 */
package es.valdelix.app.zonas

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import kotlin.math.roundToInt

/**
 * Colour of the "Segura" label.
 */
private val Verde = Color(0xFF2F7A3F)

/**
 * Colour of the "Prohibida" label and of the alarm line on a card.
 */
private val Rojo = Color(0xFFB3261E)

/** Lista de zonas con el control de paso LIVE y los editores de una zona. */
@Composable
fun PantallaZonas(
    ajustes: AjustesZonas,
    /** Ids de las zonas que están avisando ahora mismo. */
    enAlarma: Set<String>,
    centros: List<CentroPosible>,
    onGuardar: (Zona) -> Unit,
    onBorrar: (String) -> Unit,
    onLiveAlEscapar: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // The zone whose editor is open, or null when none is. It holds the Zona object from the
    // moment the card was tapped, not a live lookup in `ajustes`.
    var editando by remember { mutableStateOf<Zona?>(null) }
    // True while the new-zone dialog is shown.
    var creando by remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Zonas", fontWeight = FontWeight.Black, fontSize = 26.sp)
        Text(
            "Una zona segura avisa cuando el collar sale de ella. Una zona prohibida " +
                "avisa cuando entra. El aviso llega al móvil con sonido mientras esté conectado al receptor."
        )

        Card(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("LIVE al escaparse", fontWeight = FontWeight.Bold)
                    Text(
                        "Si el collar sale de una zona segura o entra en una prohibida, " +
                            "pasa solo a LIVE (posición cada 7 s durante 5 minutos).",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The switch keeps no state of its own. It shows `ajustes.liveAlEscapar` and only
                // reports the new value, so it moves only once the caller updates `ajustes`.
                Switch(checked = ajustes.liveAlEscapar, onCheckedChange = onLiveAlEscapar)
            }
        }

        if (ajustes.zonas.isEmpty()) {
            Text(
                "Todavía no hay ninguna zona. También puedes crear una dejando " +
                    "el dedo sobre un punto del mapa."
            )
        }

        // One card per zone, in list order. Tapping a card stores that zone in `editando`, which
        // opens the editor below.
        ajustes.zonas.forEach { zona ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                onClick = { editando = zona }
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(zona.nombre, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                        Text(
                            if (zona.tipo == TipoZona.SEGURA) "Segura" else "Prohibida",
                            color = if (zona.tipo == TipoZona.SEGURA) Verde else Rojo,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Example: radioM 150 with ahorroDentro gives "Radio de 150 m · ahorro de
                    // batería dentro". Without ahorroDentro the `else` branch adds nothing.
                    Text(
                        "Radio de ${zona.radioM} m" +
                            if (zona.ahorroDentro) " · ahorro de batería dentro" else ""
                    )
                    // The alarm text depends on the type. A safe zone in alarm means the collar is
                    // outside it; a prohibited one means the collar is inside.
                    if (zona.id in enAlarma) {
                        Text(
                            if (zona.tipo == TipoZona.SEGURA) "El collar está FUERA de esta zona"
                            else "El collar está DENTRO de esta zona",
                            color = Rojo,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Text("Toca para cambiarla", style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        // Disabled when there are no centers, because a new zone starts with center index 0 and
        // needs at least one entry to save.
        Button(
            onClick = { creando = true },
            enabled = centros.isNotEmpty()
        ) {
            Text("Crear zona")
        }
        if (centros.isEmpty()) {
            Text(
                "Para crear una zona hace falta una posición: la del collar, la tuya " +
                    "o un punto del mapa.",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    // New-zone mode passes no delete callback, so the editor shows no Borrar button. Both saving
    // and dismissing reset `creando`.
    if (creando) {
        EditorZona(
            zona = null,
            centros = centros,
            onGuardar = {
                onGuardar(it)
                creando = false
            },
            onBorrar = null,
            onCerrar = { creando = false }
        )
    }
    // Edit mode deletes by the zone's id, and every exit path sets `editando` back to null, which
    // removes the dialog.
    editando?.let { zona ->
        EditorZona(
            zona = zona,
            centros = centros,
            onGuardar = {
                onGuardar(it)
                editando = null
            },
            onBorrar = {
                onBorrar(zona.id)
                editando = null
            },
            onCerrar = { editando = null }
        )
    }
}

/** Editor de una zona: nombre, tipo, centro, radio y ahorro de batería. */
@Composable
fun EditorZona(
    zona: Zona?,
    centros: List<CentroPosible>,
    onGuardar: (Zona) -> Unit,
    onBorrar: (() -> Unit)?,
    onCerrar: () -> Unit
) {
    // The draft is seeded from `zona` when the editor enters composition. A new zone starts as
    // "Casa", safe, 100 m, with no battery saving. `remember` has no key, so changing `zona` on an
    // editor that is already shown would not reset these values.
    var nombre by remember { mutableStateOf(zona?.nombre ?: "Casa") }
    var tipo by remember { mutableStateOf(zona?.tipo ?: TipoZona.SEGURA) }
    var radio by remember { mutableFloatStateOf((zona?.radioM ?: 100).toFloat()) }
    var ahorro by remember { mutableStateOf(zona?.ahorroDentro ?: false) }
    // índice del centro en `centros`; -1 = no cambiar el de una zona existente.
    var centro by remember { mutableStateOf(if (zona != null) -1 else 0) }

    // Guardar uses `centros[centro]` when that index exists, otherwise the existing zone's
    // coordinates. It is enabled only with a non-blank name and either -1 or a valid index. Since
    // -1 is only the start value for an existing zone, `zona!!` is reached only when there is one.
    // The id is kept for an existing zone or a random UUID for a new one. The name is trimmed, and
    // battery saving is forced off for a prohibited zone. Tapping outside the dialog calls
    // `onCerrar` and saves nothing.
    AlertDialog(
        onDismissRequest = onCerrar,
        title = { Text(if (zona == null) "Nueva zona" else "Cambiar zona") },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Every edit keeps only the first 24 characters, so pasted longer text is cut.
                OutlinedTextField(
                    value = nombre,
                    onValueChange = { nombre = it.take(24) },
                    label = { Text("Nombre") },
                    singleLine = true
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = tipo == TipoZona.SEGURA,
                        onClick = { tipo = TipoZona.SEGURA },
                        label = { Text("Segura") }
                    )
                    FilterChip(
                        selected = tipo == TipoZona.PROHIBIDA,
                        onClick = { tipo = TipoZona.PROHIBIDA },
                        label = { Text("Prohibida") }
                    )
                }
                Text(
                    if (tipo == TipoZona.SEGURA) "Avisa cuando el collar sale."
                    else "Avisa cuando el collar entra.",
                    style = MaterialTheme.typography.bodySmall
                )
                Text("Centro", fontWeight = FontWeight.Bold)
                // Only an existing zone has a previous center to keep, so only it gets this
                // option.
                if (zona != null) {
                    FilterChip(
                        selected = centro == -1,
                        onClick = { centro = -1 },
                        label = { Text("Sin cambiar") }
                    )
                }
                // The selection is stored as an index. If `centros` changes while the dialog is
                // open, the same index can name another center or fall outside the list, which
                // disables Guardar.
                centros.forEachIndexed { i, posible ->
                    FilterChip(
                        selected = centro == i,
                        onClick = { centro = i },
                        label = { Text(posible.texto) }
                    )
                }
                // Shows the radius rounded, since a radius loaded from a saved zone is not snapped
                // until the slider moves.
                Text("Radio: ${radio.roundToInt()} m", fontWeight = FontWeight.Bold)
                // Each move snaps to the nearest multiple of 10: 347.2 → 34.72 → 35 → 350. With
                // this range the saved radius stays between 30 and 1000 m.
                Slider(
                    value = radio,
                    onValueChange = { radio = ((it / 10).roundToInt() * 10).toFloat() },
                    valueRange = 30f..1000f
                )
                // Battery saving only applies to safe zones. Switching to Prohibida hides this row
                // but keeps `ahorro`; the save step then discards it.
                if (tipo == TipoZona.SEGURA) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Ahorro de batería dentro", fontWeight = FontWeight.Bold)
                            Text(
                                "Al volver a esta zona el collar pasa a modo ahorro: una " +
                                    "posición cada 2 minutos. Una salida puede tardar ese " +
                                    "tiempo en detectarse.",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Only changes the draft; nothing is sent until Guardar is pressed.
                        Switch(checked = ahorro, onCheckedChange = { ahorro = it })
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val c = centros.getOrNull(centro)
                    onGuardar(
                        Zona(
                            id = zona?.id ?: UUID.randomUUID().toString(),
                            nombre = nombre.trim(),
                            tipo = tipo,
                            latitud = c?.latitud ?: zona!!.latitud,
                            longitud = c?.longitud ?: zona!!.longitud,
                            radioM = radio.roundToInt(),
                            ahorroDentro = ahorro && tipo == TipoZona.SEGURA
                        )
                    )
                },
                enabled = nombre.isNotBlank() && (centro == -1 || centro in centros.indices)
            ) {
                Text("Guardar")
            }
        },
        dismissButton = {
            Row {
                // Shown only when a delete callback is given, which PantallaZonas does only when
                // editing an existing zone. That callback also closes the editor.
                if (onBorrar != null) {
                    OutlinedButton(onClick = onBorrar) { Text("Borrar") }
                }
                // Discards the draft; reopening the editor starts again from the saved zone.
                TextButton(onClick = onCerrar) { Text("Cerrar") }
            }
        }
    )
}
