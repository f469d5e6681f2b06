package es.valdelix.domain

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Coordenada WGS84 (grados). Valor puro: sin dependencias de plataforma. */
data class Coordenada(val lat: Double, val lon: Double) {

    /**
     * Distancia haversine en metros. Radio medio de la Tierra: 6.371 km.
     */
    fun distanciaMetros(otra: Coordenada): Double {
        val radioTierra = 6_371_000.0
        val dLat = radianes(otra.lat - lat)
        val dLon = radianes(otra.lon - lon)
        // a is the haversine term, between 0 and 1. Example: 0.001° of latitude gives about 111 m.
        val a = sin(dLat / 2).pow(2) +
            cos(radianes(lat)) * cos(radianes(otra.lat)) * sin(dLon / 2).pow(2)
        // asin(sqrt(a)) is half the central angle, hence the factor 2.
        return 2 * radioTierra * asin(sqrt(a))
    }
}
