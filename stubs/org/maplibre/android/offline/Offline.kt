// Stand-in for org.maplibre.android.offline (MapLibre Native 11.8.0), whose offline engine is part
// of the native renderer. Plain and from its inputs: resources are kept under their URL, regions
// in memory, and an active download counts the tiles of the region's pyramid, plus its style as one
// resource more, and reports progress on the main looper. Nothing is fetched from the network.
package org.maplibre.android.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.maplibre.android.geometry.LatLngBounds
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

interface OfflineRegionDefinition {
    val bounds: LatLngBounds?
    val styleURL: String?
    val minZoom: Double
    val maxZoom: Double
    val pixelRatio: Float
}

class OfflineTilePyramidRegionDefinition(
    override val styleURL: String?,
    override val bounds: LatLngBounds?,
    override val minZoom: Double,
    override val maxZoom: Double,
    override val pixelRatio: Float,
) : OfflineRegionDefinition {

    /** Teselas del rectángulo en cada zoom entero de la pirámide. */
    internal fun teselas(): Long {
        val b = bounds ?: return 0L
        return (ceil(minZoom).toInt()..floor(maxZoom).toInt()).sumOf { z ->
            val n = 1L shl z
            fun col(lon: Double) = floor((lon + 180.0) / 360.0 * n).toLong().coerceIn(0, n - 1)
            fun fila(lat: Double): Long {
                val r = lat.coerceIn(-85.0511, 85.0511) * PI / 180
                return floor((1 - ln(tan(r) + 1 / cos(r)) / PI) / 2 * n).toLong().coerceIn(0, n - 1)
            }
            (col(b.longitudeEast) - col(b.longitudeWest) + 1) * (fila(b.latitudeSouth) - fila(b.latitudeNorth) + 1)
        }
    }
}

class OfflineRegionStatus internal constructor(
    val downloadState: Int,
    val completedResourceCount: Long,
    val completedResourceSize: Long,
    val completedTileCount: Long,
    val completedTileSize: Long,
    val requiredResourceCount: Long,
    val isRequiredResourceCountPrecise: Boolean,
) {
    val isComplete: Boolean get() = completedResourceCount >= requiredResourceCount
}

class OfflineRegionError internal constructor(val reason: String, val message: String)

class OfflineManager private constructor() {

    private val principal = Handler(Looper.getMainLooper())
    internal val recursos = mutableMapOf<String, ByteArray>()
    /**
     * Regions live only in this map and are gone when the process ends, unlike the SDK, which
     * keeps them in its offline database across launches.
     */
    private val regiones = linkedMapOf<Long, OfflineRegion>()
    private var siguienteId = 1L
    internal var limiteTeselas = 6_000L
        private set

    fun setOfflineMapboxTileCountLimit(limit: Long) { limiteTeselas = limit }

    /**
     * Only the data is kept under the URL; modified, expires, etag and mustRevalidate are ignored,
     * whereas the SDK stores them with the resource in its offline database.
     */
    fun putResourceWithUrl(
        url: String, data: ByteArray, modified: Long, expires: Long, etag: String, mustRevalidate: Boolean,
    ) { recursos[url] = data }

    fun createOfflineRegion(
        definition: OfflineRegionDefinition, metadata: ByteArray, callback: CreateOfflineRegionCallback,
    ) {
        val region = OfflineRegion(this, siguienteId++, definition, metadata)
        regiones[region.id] = region
        principal.post { callback.onCreate(region) }
    }

    fun listOfflineRegions(callback: ListOfflineRegionsCallback) {
        val lista = regiones.values.toTypedArray()
        principal.post { callback.onList(lista) }
    }

    internal fun quitar(id: Long) { regiones.remove(id) }

    interface ListOfflineRegionsCallback {
        fun onList(offlineRegions: Array<OfflineRegion>?)
        fun onError(error: String)
    }

    interface CreateOfflineRegionCallback {
        fun onCreate(offlineRegion: OfflineRegion)
        fun onError(error: String)
    }

    companion object {
        private var instancia: OfflineManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): OfflineManager =
            instancia ?: OfflineManager().also { instancia = it }
    }
}

class OfflineRegion internal constructor(
    private val gestor: OfflineManager,
    val id: Long,
    val definition: OfflineRegionDefinition,
    val metadata: ByteArray,
) {
    private val principal = Handler(Looper.getMainLooper())
    private var observador: OfflineRegionObserver? = null
    private var avisarInactiva = false
    private var estado = STATE_INACTIVE
    private var hechas = 0L
    private val totales = (definition as? OfflineTilePyramidRegionDefinition)?.teselas() ?: 0L

    fun setDeliverInactiveMessages(deliverInactiveMessages: Boolean) { avisarInactiva = deliverInactiveMessages }

    fun setObserver(observer: OfflineRegionObserver?) { observador = observer }

    fun setDownloadState(state: Int) {
        principal.removeCallbacksAndMessages(null)
        estado = state
        if (state != STATE_ACTIVE) {
            if (avisarInactiva) estadoActual().let { s -> principal.post { observador?.onStatusChanged(s) } }
            return
        }
        if (totales > gestor.limiteTeselas) {
            estado = STATE_INACTIVE
            principal.post { observador?.mapboxTileCountLimitExceeded(gestor.limiteTeselas) }
            return
        }
        avanzar()
    }

    /** Un paso de la descarga cada [PASO_MS]: una décima parte de las teselas. */
    private fun avanzar() {
        principal.postDelayed({
            hechas = minOf(totales, hechas + maxOf(1L, ceil(totales / 10.0).toLong()))
            val s = estadoActual()
            if (s.isComplete) estado = STATE_INACTIVE
            observador?.onStatusChanged(s)
            if (!s.isComplete) avanzar()
        }, PASO_MS)
    }

    /** El estilo cuenta como un recurso más, hecho si ya está guardado bajo su URL. */
    private fun estadoActual() = gestor.recursos[definition.styleURL].let { estilo ->
        OfflineRegionStatus(
            estado, hechas + (if (estilo != null) 1 else 0), estilo?.size?.toLong() ?: 0L,
            hechas, 0L, totales + 1, true,
        )
    }

    fun getStatus(callback: OfflineRegionStatusCallback) {
        val s = estadoActual()
        principal.post { callback.onStatus(s) }
    }

    fun delete(callback: OfflineRegionDeleteCallback) {
        principal.removeCallbacksAndMessages(null)
        // Only the region entry is dropped, and everything in recursos stays, whereas the SDK's
        // delete also removes the region's resources from its database.
        gestor.quitar(id)
        principal.post { callback.onDelete() }
    }

    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)
        fun onError(error: OfflineRegionError)
        fun mapboxTileCountLimitExceeded(limit: Long)
    }

    interface OfflineRegionStatusCallback {
        fun onStatus(status: OfflineRegionStatus?)
        fun onError(error: String?)
    }

    interface OfflineRegionDeleteCallback {
        fun onDelete()
        fun onError(error: String)
    }

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1
        private const val PASO_MS = 200L
    }
}
