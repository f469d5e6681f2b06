package es.valdelix.domain

/**
 * Un puesto de la montería: número y posición de referencia.
 */
data class Puesto(
    val numero: Int,
    val posicion: Coordenada,
)
