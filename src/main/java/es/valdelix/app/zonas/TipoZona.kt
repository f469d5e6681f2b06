package es.valdelix.app.zonas

/**
 * Una segura avisa cuando el collar sale de ella; una prohibida, cuando entra.
 */
enum class TipoZona { SEGURA, PROHIBIDA }
