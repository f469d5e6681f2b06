/*
 * Holds a metres-per-degree constant and a degree-to-radian conversion.
 */
package es.valdelix.domain

import kotlin.math.PI

const val METROS_POR_GRADO = 111_320.0

/**
 * Coordenada.distanciaMetros feeds this to sin and cos, which need radians; 90 gives PI/2.
 */
fun radianes(grados: Double): Double = PI * grados / 180.0
