package es.valdelix.app.ble

/**
 * Un punto del rastro del collar.
 */
data class PuntoRastro(val latitud: Double, val longitud: Double)
