package es.valdelix.feature.mapa

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/**
 * Mapas (teselas) descargados para consultar sin cobertura, con el OfflineManager de MapLibre.
 *
 * El estilo se embebe localmente (assets) sembrado en la caché con su URL, para
 * que descargar/abrir un mapa funcione sin red.
 */
class GestorMapasOffline private constructor(contexto: Context) {

    private val _mapas = MutableStateFlow<List<MapaGuardado>>(emptyList())
    val mapas: StateFlow<List<MapaGuardado>> = _mapas

    /**
     * MapLibre is initialised before the OfflineManager is obtained.
     */
    private val gestor = MapLibre.getInstance(contexto).let {
        OfflineManager.getInstance(contexto).also {
            // Tope alto de teselas por región.
            it.setOfflineMapboxTileCountLimit(250_000L)
            // Estilo embebido (assets/estilo_ign.json), sembrado con la URL del estilo.
            val json = contexto.assets
                .open("estilo_ign.json")
                .use { flujo -> flujo.readBytes() }
            // Times are in seconds; the style expires ten years later, at ahora + 315,360,000.
            val ahora = System.currentTimeMillis() / 1000
            it.putResourceWithUrl(
                ESTILO_URL, json, ahora, ahora + 10 * 365 * 86400L, "estilo-ign-v1", false,
            )
        }
    }

    // Regiones por id, para poder pausar/continuar/borrar (el OfflineManager las lista aparte).
    private val regiones = mutableMapOf<Long, OfflineRegion>()

    /**
     * Runs after gestor and regiones above are initialised; moving it above them would run
     * refrescar on unset fields.
     */
    init {
        refrescar()
    }

    /** Recarga la lista de mapas guardados desde el gestor offline. */
    fun refrescar() {
        gestor.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                // Rebuilt from scratch, so regions deleted elsewhere drop out of the map.
                regiones.clear()
                offlineRegions?.forEach { r ->
                    regiones[r.id] = r
                    // Observa su progreso.
                    r.setDeliverInactiveMessages(true)
                    r.setObserver(observador(r))
                    r.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                        override fun onStatus(status: OfflineRegionStatus?) {
                            status?.let { actualizar(r, it, null) }
                        }

                        override fun onError(error: String?) { actualizar(r, null, error) }
                    })
                }
                // Quita de la lista las entradas cuya región ya no existe.
                val vivas = regiones.keys
                // Only removes stale entries; new or changed ones arrive through actualizar from
                // getStatus.
                _mapas.update { lista -> lista.filter { it.id in vivas } }
            }

            // On a listing failure the current list and map stay as they were.
            override fun onError(error: String) {}
        })
    }

    /**
     * Descarga el rectángulo como región offline, desde zoom 7 hasta [zoomMaximo].
     * Más zoom = más detalle pero mucho más peso de teselas.
     */
    fun descargar(nombre: String, limites: Limites, zoomMaximo: Int) {
        // LatLngBounds.from takes north, east, south, west, unlike the Limites order.
        val definicion = OfflineTilePyramidRegionDefinition(
            ESTILO_URL,
            LatLngBounds.from(limites.norte, limites.este, limites.sur, limites.oeste),
            // Zoom mínimo, zoom máximo y densidad de píxel.
            ZOOM_MINIMO.toDouble(),
            zoomMaximo.toDouble(),
            1f,
        )
        // aMapa reads these keys back, falling back to defaults when they are missing.
        val metadatos = JSONObject()
            .put("nombre", nombre)
            .put("creado", System.currentTimeMillis())
            .put("zoomMaximo", zoomMaximo)
            .toString()
            .toByteArray(Charsets.UTF_8)

        gestor.createOfflineRegion(definicion, metadatos, object : OfflineManager.CreateOfflineRegionCallback {
            override fun onCreate(offlineRegion: OfflineRegion) {
                regiones[offlineRegion.id] = offlineRegion
                offlineRegion.setDeliverInactiveMessages(true)
                offlineRegion.setObserver(observador(offlineRegion))
                // Observer is attached before activating, so the first progress is not lost.
                offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
                _mapas.update { it + aMapa(offlineRegion, null, null, descargando = true) }
            }

            override fun onError(error: String) {
                // Fallo antes de crear la región: enseñar la tarjeta con el error.
                _mapas.update {
                    // Id -1 has no region in regiones, so continuar, pausar and borrar never reach
                    // it.
                    it + MapaGuardado(
                        -1L, nombre, limites, zoomMaximo,
                        0L, 0L, 0L, 0L, completo = false, descargando = false, error = error,
                    )
                }
            }
        })
    }

    /** Reanuda una descarga pausada y deja constancia en el estado local también. */
    fun continuar(id: Long) {
        regiones[id]?.setDownloadState(OfflineRegion.STATE_ACTIVE)
        // The local flag changes even when no region exists for the id.
        _mapas.update { lista -> lista.map { if (it.id == id) it.copy(descargando = true, error = null) else it } }
    }

    /** Pausa una descarga en curso. */
    fun pausar(id: Long) {
        regiones[id]?.setDownloadState(OfflineRegion.STATE_INACTIVE)
        _mapas.update { lista -> lista.map { if (it.id == id) it.copy(descargando = false) else it } }
    }

    /** Borra una región guardada y sus teselas. */
    fun borrar(id: Long) {
        val r = regiones[id] ?: return
        // Stops the download before deleting its tiles.
        r.setDownloadState(OfflineRegion.STATE_INACTIVE)
        r.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
            override fun onDelete() {
                regiones.remove(id)
                _mapas.update { lista -> lista.filter { it.id != id } }
            }

            // The card stays, showing the error and its last known data.
            override fun onError(error: String) { actualizar(r, null, error) }
        })
    }

    private fun observador(r: OfflineRegion) = object : OfflineRegion.OfflineRegionObserver {
        override fun onStatusChanged(status: OfflineRegionStatus) = actualizar(r, status, null)

        override fun onError(error: OfflineRegionError) =
            actualizar(r, null, error.message)

        override fun mapboxTileCountLimitExceeded(limit: Long) =
            actualizar(
                r, null,
                "La zona es demasiado grande: baja el detalle o elige una más pequeña",
            )
    }

    /** Vuelca el último estado conocido de la región a nuestra lista observable. */
    private fun actualizar(r: OfflineRegion, status: OfflineRegionStatus?, error: String?) {
        // Null status (error paths) or a finished download always means not downloading.
        val activa = status != null && status.downloadState == OfflineRegion.STATE_ACTIVE && !status.isComplete
        _mapas.update { lista ->
            val nuevo = aMapa(r, status, error, descargando = activa)
            // Replaces the entry with the same id or appends it.
            if (lista.any { it.id == r.id }) lista.map { if (it.id == r.id) nuevo else it } else lista + nuevo
        }
    }

    private fun aMapa(
        r: OfflineRegion,
        status: OfflineRegionStatus?,
        error: String?,
        descargando: Boolean,
    ): MapaGuardado {
        // Unreadable metadata gives null, so every field below takes its fallback.
        val meta = runCatching { JSONObject(String(r.metadata, Charsets.UTF_8)) }.getOrNull()
        val definicion = r.definition as? OfflineTilePyramidRegionDefinition
        val bounds = definicion?.bounds
        // Sin status nuevo (p. ej. desde borrar) se conservan los datos y el error ya mostrados.
        val previo = _mapas.value.find { it.id == r.id }
        // A new error is shown; a new status without error clears the old one.
        return MapaGuardado(
            id = r.id,
            nombre = meta?.optString("nombre").orEmpty().ifBlank { "Zona ${r.id}" },
            limites = bounds?.let { Limites(it.latitudeNorth, it.latitudeSouth, it.longitudeEast, it.longitudeWest) }
                ?: Limites(0.0, 0.0, 0.0, 0.0),
            zoomMaximo = meta?.optInt("zoomMaximo", definicion?.maxZoom?.toInt() ?: ZOOM_NORMAL) ?: ZOOM_NORMAL,
            creadoMs = meta?.optLong("creado", 0L) ?: 0L,
            teselasHechas = status?.completedResourceCount ?: previo?.teselasHechas ?: 0L,
            teselasTotales = status?.requiredResourceCount ?: previo?.teselasTotales ?: 0L,
            bytes = status?.completedResourceSize ?: previo?.bytes ?: 0L,
            completo = status?.isComplete ?: previo?.completo ?: false,
            descargando = descargando,
            error = error ?: if (status != null) null else previo?.error,
        )
    }

    companion object {
        @Volatile
        private var instancia: GestorMapasOffline? = null

        /** Singleton por proceso. */
        fun de(contexto: Context): GestorMapasOffline =
            instancia ?: synchronized(this) {
                // Double-checked under the lock; the application context keeps no Activity alive.
                instancia ?: GestorMapasOffline(contexto.applicationContext).also { instancia = it }
            }

        // URL del estilo embebido en la app y sembrado en la caché offline.
        const val ESTILO_URL = "https://estilos.example/mapas/estilo-ign.json"
        /** Zoom mínimo de cada región que se descarga. */
        const val ZOOM_MINIMO = 7

        /** Zooms de detalle. */
        const val ZOOM_DETALLE = 16
        const val ZOOM_NORMAL = 15

        /** Bytes medios estimados por tesela. */
        private const val BYTES_POR_TESELA = 28_000L

        /**
         * Número de teselas que cubre un rectángulo, sumando todos los zooms
         * desde [ZOOM_MINIMO] hasta [zoomMaximo].
         */
        fun teselas(limites: Limites, zoomMaximo: Int): Long =
            (ZOOM_MINIMO..zoomMaximo).sumOf { z ->
                val n = 1 shl z
                // Tile column: at zoom 7 (n = 128), longitude -3.7 gives floor(176.3 / 360 × 128)
                // = 62.
                val xA = floor((limites.oeste + 180.0) / 360.0 * n).toLong()
                val xB = floor((limites.este + 180.0) / 360.0 * n).toLong()
                // North yields the smaller row; abs below makes the order irrelevant, and +1
                // counts both edge tiles.
                val yA = filaMercator(limites.norte, n)
                val ySur = filaMercator(limites.sur, n)
                (abs(xB - xA) + 1) * (abs(ySur - yA) + 1)
            }

        /** Peso estimado de la descarga. */
        fun bytesEstimados(limites: Limites, zoomMaximo: Int): Long =
            teselas(limites, zoomMaximo) * BYTES_POR_TESELA

        /**
         * Web Mercator row: latitude 40 at n = 128 gives floor(0.3786 × 128) = 48.
         */
        private fun filaMercator(lat: Double, n: Int): Long {
            val r = lat * PI / 180.0
            return floor((1.0 - ln(tan(r) + 1.0 / cos(r)) / PI) / 2.0 * n).toLong()
        }
    }
}
