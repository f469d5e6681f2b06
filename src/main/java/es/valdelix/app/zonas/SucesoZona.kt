package es.valdelix.app.zonas

/**
 * Lo que se avisa al cruzar el borde de una zona. Una notificación por suceso.
 */
sealed interface SucesoZona {
    /**
     * The crossed zone; its id decides which notification gets replaced.
     */
    val zona: Zona

    /** Entrada en una zona prohibida, o salida de una zona segura. */
    data class Alarma(override val zona: Zona) : SucesoZona

    /** Vuelta a una zona segura, o salida de una prohibida. */
    data class Vuelta(override val zona: Zona) : SucesoZona
}
