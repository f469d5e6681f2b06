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
