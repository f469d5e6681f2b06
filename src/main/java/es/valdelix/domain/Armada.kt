package es.valdelix.domain

/** Una armada: su nombre y sus puestos. */
data class Armada(
    val nombre: String,
    val puestos: List<Puesto>,
)
