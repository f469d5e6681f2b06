/*
 * Renders a scrolling list of units from an EstadoEnVivo snapshot, leaving out RECEPTOR units.
 * Each row shows a coloured dot and status text, the battery level and how long ago the last
 * reading arrived. The status comes from the state of the unit's assigned post, or else from
 * whether any reading exists.
 */
package es.valdelix.feature.unidades

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.valdelix.data.EstadoEnVivo
import es.valdelix.domain.EstadoPuesto
import es.valdelix.domain.TipoUnidad
import es.valdelix.domain.Unidad

@Composable
fun ListaUnidades(estado: EstadoEnVivo, modifier: Modifier = Modifier) {
    val visibles = estado.unidades.filter { it.tipo != TipoUnidad.RECEPTOR }
    LazyColumn(modifier.fillMaxSize()) {
        // Compose requires the keys in one lazy list to be unique, so two visible units with the
        // same id value make it throw.
        items(visibles, key = { it.id.valor }) { unidad ->
            FilaUnidad(unidad, estado)
        }
    }
}

@Composable
private fun FilaUnidad(unidad: Unidad, estado: EstadoEnVivo) {
    val ultima = estado.ultimas[unidad.id]
    val estadoPuesto = unidad.puestoAsignado?.let { estado.estadoPuestos[it] }
    // The post state comes first, so a unit with a reading shows the post's wording. If
    // puestoAsignado is set but missing from estadoPuestos, the row falls back to "Con posición"
    // or "Sin datos".
    val (texto, color) = when {
        estadoPuesto != null -> estadoPuesto.texto to estadoPuesto.color
        ultima != null -> "Con posición" to Color(0xFF1B3A4A)
        else -> "Sin datos" to Color(0xFF8A8F8A)
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.size(14.dp).clip(CircleShape).background(color))
        Column(Modifier.weight(1f)) {
            Text(unidad.etiqueta, fontWeight = FontWeight.Bold)
            Text(texto, style = MaterialTheme.typography.bodySmall, color = color)
        }
        Column(horizontalAlignment = Alignment.End) {
            // A null last reading and a null bateriaPct both show the dash.
            Text(ultima?.bateriaPct?.let { "$it %" } ?: "—", fontWeight = FontWeight.Medium)
            // The age is measured against the snapshot's actualizadoMs, not the device clock, so
            // the text only changes when a new snapshot arrives.
            Text(
                ultima?.let { haceCuanto(estado.actualizadoMs - it.instanteMs) } ?: "nunca",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

private val EstadoPuesto.texto: String
    get() = when (this) {
        EstadoPuesto.EN_SU_SITIO -> "En su sitio"
        EstadoPuesto.FUERA_DE_SITIO -> "Fuera de sitio"
        EstadoPuesto.SIN_SENAL -> "Sin señal"
        EstadoPuesto.SIN_DATOS -> "Sin datos"
    }

private val EstadoPuesto.color: Color
    get() = when (this) {
        EstadoPuesto.EN_SU_SITIO -> Color(0xFF2B8A3E)
        EstadoPuesto.FUERA_DE_SITIO -> Color(0xFFE0590D)
        EstadoPuesto.SIN_SENAL -> Color(0xFFC62828)
        EstadoPuesto.SIN_DATOS -> Color(0xFF8A8F8A)
    }

private fun haceCuanto(ms: Long): String {
    // A reading newer than the snapshot gives a negative difference, which is clamped to 0 and
    // shows "ahora". Division truncates, so 125000 ms is 125 s and shows "hace 2 min", and 7199 s
    // shows "hace 1 h".
    val s = (ms / 1000).coerceAtLeast(0)
    return when {
        s < 5 -> "ahora"
        s < 60 -> "hace $s s"
        s < 3600 -> "hace ${s / 60} min"
        else -> "hace ${s / 3600} h"
    }
}
