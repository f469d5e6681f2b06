/*
 * Renders a scrollable live summary of one hunting day from a single EstadoEnVivo snapshot, and
 * hands the end-of-hunt notice request back through onAviso instead of sending it itself. Link
 * state, per-status post counts, armada ranges and the acknowledgement progress of the current
 * notice are all read from that snapshot, so a new snapshot redraws everything on recomposition.
 * The shared total, the number of posts in the day, is the denominator for both the status rows
 * and the notice progress. Linea is the private row helper used for each status count.
 */
package es.valdelix.feature.jornada

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.valdelix.data.EstadoEnVivo
import es.valdelix.domain.EstadoPuesto
import es.valdelix.domain.TipoAviso
import es.valdelix.radio.EstadoEnlace

/**
 * Resumen de la jornada en vivo: estado del enlace con el receptor, recuento de
 * puestos por estado, armadas y seguimiento del aviso en curso.
 */
@Composable
fun ResumenJornada(
    estado: EstadoEnVivo,
    onAviso: (TipoAviso) -> Unit,
    modifier: Modifier = Modifier,
) {
    val verde = Color(0xFF2B8A3E)
    val naranja = Color(0xFFE0590D)
    val rojo = Color(0xFFC62828)
    // total counts every post in the jornada, so the four status rows are each shown as a fraction
    // of the same number.
    val total = estado.jornada.puestos.size

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(estado.jornada.nombre, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)

        // The when covers the three EstadoEnlace values with no else branch, so adding a value to
        // that enum needs a new label here.
        val estadoEnlace = when (estado.enlace) {
            EstadoEnlace.CONECTADO -> "Receptor conectado (jornada simulada)"
            EstadoEnlace.CONECTANDO -> "Conectando con el receptor…"
            EstadoEnlace.DESCONECTADO -> "Sin receptor"
        }
        Text(estadoEnlace, style = MaterialTheme.typography.bodyMedium)

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Puestos", fontWeight = FontWeight.Bold)
                // Each row asks the snapshot how many posts currently hold that status; with 12
                // posts and 9 in place the row reads "9 / 12".
                Linea("En su sitio", estado.cuantos(EstadoPuesto.EN_SU_SITIO), total, verde)
                Linea("Fuera de sitio", estado.cuantos(EstadoPuesto.FUERA_DE_SITIO), total, naranja)
                Linea("Sin señal", estado.cuantos(EstadoPuesto.SIN_SENAL), total, rojo)
                Linea("Sin datos", estado.cuantos(EstadoPuesto.SIN_DATOS), total, Color(0xFF8A8F8A))
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("Armadas", fontWeight = FontWeight.Bold)
                // Each armada is labelled with the numero of its first and last post in list
                // order, e.g. "Armada 1: puestos 1–6".
                estado.jornada.armadas.forEach { armada ->
                    val primero = armada.puestos.first().numero
                    val ultimo = armada.puestos.last().numero
                    Text("${armada.nombre}: puestos $primero–$ultimo")
                }
            }
        }

        // The end-of-hunt button is enabled only while the link is CONECTADO, so taps do nothing
        // while connecting or disconnected.
        val conectado = estado.enlace == EstadoEnlace.CONECTADO
        Button(
            onClick = { onAviso(TipoAviso.FIN_DE_MONTERIA) },
            modifier = Modifier.fillMaxWidth(),
            enabled = conectado,
            colors = ButtonDefaults.buttonColors(containerColor = naranja),
        ) {
            // Contenido del botón que avisa a todos del fin de la montería
            Text(text = "Avisar a todos: fin de montería", modifier =
                Modifier.padding(vertical = 8.dp), fontWeight = FontWeight.Bold)
        }

        // The progress card appears only while the snapshot holds a current aviso; when aviso is
        // null nothing is drawn after the button.
        estado.aviso?.let { aviso ->
            val confirmados = aviso.acuses.size
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        "Aviso enviado · $confirmados de $total puestos lo han recibido",
                        fontWeight = FontWeight.Bold,
                    )
                    // The lambda is kept across recompositions and rebuilt only when total or
                    // confirmados change; the zero check avoids dividing by zero on a day with no
                    // posts, and 3 of 12 gives 0.25.
                    val progreso = remember(total, confirmados) {
                        { if (total == 0) 0f else confirmados.toFloat() / total }
                    }
                    LinearProgressIndicator(progress = progreso, modifier = Modifier.fillMaxWidth())
                    // Pending units are those whose id has no acknowledgement in acuses.
                    val pendientes = estado.unidadesDePuesto.filter { it.id !in aviso.acuses }
                    // The unconfirmed list is held back until at least one post has acknowledged,
                    // so right after sending it does not list every unit.
                    if (pendientes.isNotEmpty() && confirmados > 0) {
                        Text(
                            "Sin confirmar: ${pendientes.joinToString { it.etiqueta }}",
                            color = rojo,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun Linea(texto: String, cuantos: Int, total: Int, color: Color) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(texto, color = color)
        Text("$cuantos / $total", fontWeight = FontWeight.Medium)
    }
}
