package es.valdelix.domain

/** Una montería: sus armadas y sus puestos. */
data class Jornada(
    val id: String,
    val nombre: String,
    val armadas: List<Armada>,
    val sueltas: List<Suelta> = emptyList(),
) {
    /**
     * Rebuilt on each access, in armada order.
     */
    val puestos: List<Puesto> get() = armadas.flatMap { it.puestos }
    /**
     * Null if absent; first match on duplicates.
     */
    fun puesto(numero: Int): Puesto? = puestos.find { it.numero == numero }
}
