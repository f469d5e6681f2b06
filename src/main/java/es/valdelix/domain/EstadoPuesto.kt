package es.valdelix.domain

/** Estado de un puesto respecto a su unidad. */
enum class EstadoPuesto {
    SIN_DATOS,     // no hay ninguna posición de la unidad
    EN_SU_SITIO,   // dentro de la tolerancia
    FUERA_DE_SITIO, // fuera de la tolerancia
    /**
     * Checked before distance, so a stale position never counts as in place.
     */
    SIN_SENAL,     // no emite desde hace demasiado
}

/**
 * Decide el estado de un puesto a partir de la última posición conocida.
 *
 * Función pura, sin estado: recibe el instante actual por parámetro en vez
 * de consultar el reloj.
 */
fun evaluarPuesto(
    puesto: Puesto,
    ultima: PosicionUnidad?,
    ahoraMs: Long,
    criterio: CriterioPuesto = CriterioPuesto(),
): EstadoPuesto = when {
    ultima == null -> EstadoPuesto.SIN_DATOS
    // Must run before the distance test. Exactly sinSenalTrasMs old is still fresh.
    ahoraMs - ultima.instanteMs > criterio.sinSenalTrasMs -> EstadoPuesto.SIN_SENAL
    // Inclusive: exactly toleranciaMetros away is EN_SU_SITIO.
    puesto.posicion.distanciaMetros(ultima.coordenada) <= criterio.toleranciaMetros ->
        EstadoPuesto.EN_SU_SITIO
    else -> EstadoPuesto.FUERA_DE_SITIO
}
