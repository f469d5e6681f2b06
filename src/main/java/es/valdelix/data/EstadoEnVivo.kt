package es.valdelix.data

import es.valdelix.domain.EstadoPuesto
import es.valdelix.domain.IdUnidad
import es.valdelix.domain.Jornada
import es.valdelix.domain.PosicionUnidad
import es.valdelix.domain.TipoUnidad
import es.valdelix.domain.Unidad
import es.valdelix.radio.EstadoEnlace

/** Estado en vivo de la jornada, en un solo valor. */
data class EstadoEnVivo(
    val jornada: Jornada,
    val unidades: List<Unidad>,
    val enlace: EstadoEnlace = EstadoEnlace.DESCONECTADO,
    /** Última posición conocida de cada unidad. */
    val ultimas: Map<IdUnidad, PosicionUnidad> = emptyMap(),
    val estadoPuestos: Map<Int, EstadoPuesto> = emptyMap(),
    /** El aviso en curso, si lo hay. */
    val aviso: AvisoEnCurso? = null,
    val actualizadoMs: Long = 0L,
) {
    /**
     * Recomputed on every read, not stored.
     */
    val unidadesDePuesto: List<Unidad> get() = unidades.filter { it.tipo == TipoUnidad.PUESTO }

    /**
     * Puestos missing from estadoPuestos are counted under no state.
     */
    fun cuantos(estado: EstadoPuesto): Int = estadoPuestos.values.count { it == estado }

    /**
     * If several units share the puesto, the first in list order wins. Null when none has it.
     */
    fun unidadDelPuesto(numero: Int): Unidad? = unidades.firstOrNull { it.puestoAsignado == numero }
}
