/*
 * Converts a Coordenada into a screen Offset, and can be built from a lambda.
 */
package es.valdelix.feature.mapa

import androidx.compose.ui.geometry.Offset
import es.valdelix.domain.Coordenada

fun interface Proyector { fun aPantalla(c: Coordenada): Offset }
