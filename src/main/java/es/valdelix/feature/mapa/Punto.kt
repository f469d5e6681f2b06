/*
 * Holds a plain latitude and longitude pair, used as the centre of ZonaMapa.
 */
package es.valdelix.feature.mapa

data class Punto(val lat: Double, val lon: Double)
