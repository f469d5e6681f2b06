package es.valdelix.app.zonas

/**
 * Un sitio que la app ha reconocido en el texto pegado, listo para confirmar con un toque.
 */
data class CentroPosible(val texto: String, val latitud: Double, val longitud: Double)
