package es.valdelix.app.ble

/**
 * Una lectura del collar. Los campos que pueden faltar en la lectura son anulables.
 */
data class LecturaCollar(
    val id: Int,
    val conFix: Boolean,
    val latitud: Double?,
    val longitud: Double?,
    val bateria: Int,
    val enMovimiento: Boolean,
    val rssi: Int?,
    val snr: Int?,
    val satelites: Int?,
    val velocidadKmh: Double?,
    /** Modo del collar; null si no se conoce. */
    val modo: Int? = null,
    /** Hay una orden sin confirmar todavía. */
    val ordenPendiente: Boolean = false,
    val recibidaMs: Long,
)
