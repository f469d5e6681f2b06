/*
 * Shows a three-tab settings screen and switches its body by the selected tab index. The map and
 * demo tabs show whatever composables the caller passes in. The middle tab draws the sun-mode
 * switch and a credits line. Sun mode is hoisted: the screen only displays modoSol and reports
 * toggles through onModoSol.
 */
package es.valdelix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PantallaAjustes(
    modoSol: Boolean,
    onModoSol: (Boolean) -> Unit,
    mapas: @Composable () -> Unit,
    demo: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the selected tab across configuration changes such as rotation; it
    // starts at 0, the maps tab.
    var apartado by rememberSaveable { mutableIntStateOf(0) }
    Column(modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = apartado) {
            // Each label's list index is the value stored in apartado, so this order must match
            // the when branches below: 0 maps, 1 Pantalla, 2 demo.
            listOf("Mapas", "Pantalla", "Demo montería").forEachIndexed { i, t ->
                Tab(
                    selected = apartado == i,
                    onClick = { apartado = i },
                    text = { Text(t) },
                )
            }
        }
        // Index 2, and any other value, falls to the else branch and shows demo.
        when (apartado) {
            0 -> mapas()
            1 -> Column(Modifier.padding(16.dp)) {
                Card(Modifier.fillMaxWidth()) {
                    Row(
                        Modifier.padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the text all remaining width, so long text wraps
                        // instead of pushing the switch off the right edge.
                        Column(Modifier.weight(1f)) {
                            Text("Modo sol", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                            Text(
                                "Más contraste en el mapa y todo más grande, para " +
                                    "leerlo a mediodía. También está en el botón del " +
                                    "sol del mapa.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // The switch keeps showing the caller's modoSol until the caller passes a
                        // new value back after onModoSol.
                        Switch(checked = modoSol, onCheckedChange = onModoSol)
                    }
                }
                // The attribution line is drawn under the card, so it appears only on the Pantalla
                // tab.
                Text(
                    "Valdelix 0.7.0 · Mapa: © Instituto Geográfico Nacional " +
                        "(CC BY 4.0)",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 16.dp),
                )
            }
            else -> demo()
        }
    }
}
