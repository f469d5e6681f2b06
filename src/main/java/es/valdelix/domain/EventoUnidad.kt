package es.valdelix.domain

/**
 * Cosas que la unidad le cuenta a la sala.
 */
sealed interface EventoUnidad {
    /**
     * Every event names its unit, so it can be routed without matching the subtype.
     */
    val unidad: IdUnidad

    /** "Estoy en mi puesto". */
    data class EnMiPuesto(override val unidad: IdUnidad) : EventoUnidad

    /** Acuse de recibo de un aviso. */
    data class AcuseAviso(override val unidad: IdUnidad, val aviso: TipoAviso) : EventoUnidad

    /**
     * La unidad pide ayuda.
     */
    data class Sos(override val unidad: IdUnidad) : EventoUnidad
}
