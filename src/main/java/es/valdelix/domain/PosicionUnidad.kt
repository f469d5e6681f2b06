package es.valdelix.domain

/** La última posición conocida de una unidad. */
data class PosicionUnidad(
    val unidad: IdUnidad,
    val coordenada: Coordenada,
    val instanteMs: Long,
    val bateriaPct: Int? = null,
    val rssiDbm: Int? = null,
)
