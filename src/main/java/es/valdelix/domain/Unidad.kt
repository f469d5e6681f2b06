package es.valdelix.domain

/**
 * Entidad genérica de la montería: una unidad identificable de cualquier tipo,
 * con su etiqueta y, opcionalmente, el puesto al que está asignada.
 */
data class Unidad(
    val id: IdUnidad,
    val tipo: TipoUnidad,
    val etiqueta: String,
    /** Puesto al que está asignada, si lo tiene. */
    val puestoAsignado: Int? = null,
)
