package es.valdelix.feature.mapa

/**
 * Una región descargada para verla sin red.
 */
data class MapaGuardado(
    val id: Long,
    val nombre: String,
    val limites: Limites,
    val zoomMaximo: Int,
    val creadoMs: Long,
    val teselasHechas: Long,
    val teselasTotales: Long,
    val bytes: Long,
    val completo: Boolean,
    val descargando: Boolean,
    val error: String?,
)
