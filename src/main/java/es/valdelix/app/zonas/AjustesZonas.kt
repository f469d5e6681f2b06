package es.valdelix.app.zonas

/**
 * Las zonas del rebaño y la memoria de una decisión del usuario: ¿al escapar una zona el
 * collar despierta a modo Live sin que él pregunte?
 */
data class AjustesZonas(
    val zonas: List<Zona> = emptyList(),
    val liveAlEscapar: Boolean = true,
)
