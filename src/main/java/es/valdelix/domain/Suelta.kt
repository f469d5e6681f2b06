package es.valdelix.domain

/**
 * Una suelta de perros de la montería: punto de referencia sobre el mapa, con nombre y posición.
 */
data class Suelta(
    val nombre: String,
    val posicion: Coordenada,
)
