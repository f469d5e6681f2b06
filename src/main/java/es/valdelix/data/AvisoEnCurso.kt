package es.valdelix.data

import es.valdelix.domain.IdUnidad
import es.valdelix.domain.TipoAviso

/**
 * El aviso más reciente: su tipo, cuándo se envió y qué unidades lo han acusado.
 */
data class AvisoEnCurso(
    val tipo: TipoAviso,
    val enviadoMs: Long,
    val acuses: Set<IdUnidad> = emptySet(),
)
