package es.valdelix.app.ble

/** Instantánea del receptor BLE, para que la pantalla pinte el estado. */
data class EstadoReceptor(
    val fase: FaseBle = FaseBle.SIN_PERMISO,
    /** la última lectura recibida. */
    val ultima: LecturaCollar? = null,
    /** la última lectura con posición. */
    val ultimaConFix: LecturaCollar? = null,
    val lecturas: Int = 0,
    /** puntos del rastro del collar. */
    val rastro: List<PuntoRastro> = emptyList(),
    /** último modo pedido, o null si nunca se pidió. */
    val modoPedido: Int? = null,
    val detalle: String = "",
)
