// Stand-in for org.maplibre.android.camera (MapLibre Native 11.8.0): CameraPosition, CameraUpdate
// and CameraUpdateFactory, computed in Web Mercator from the map's view size.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Projection
import kotlin.math.ln
import kotlin.math.min

/** Centro y zoom de la cámara (sin giro ni inclinación). */
class CameraPosition(
    @JvmField val target: LatLng?,
    @JvmField val zoom: Double,
    @JvmField val tilt: Double,
    @JvmField val bearing: Double,
)

/** Un cambio de cámara, resuelto contra el mapa al aplicarse. */
fun interface CameraUpdate {
    fun getCameraPosition(maplibreMap: MapLibreMap): CameraPosition?
}

object CameraUpdateFactory {

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate =
        CameraUpdate { CameraPosition(latLng, zoom, 0.0, 0.0) }

    /** Encuadra [bounds] en la vista, dejando [padding] píxeles por cada lado. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate = CameraUpdate { mapa ->
        val p = mapa.projection
        val ancho = (p.anchoPx - 2 * padding).coerceAtLeast(1)
        val alto = (p.altoPx - 2 * padding).coerceAtLeast(1)
        // Tamaño del rectángulo en unidades del mundo (0..1) de Web Mercator.
        val dx = (Projection.xMundo(bounds.longitudeEast) - Projection.xMundo(bounds.longitudeWest))
            .coerceAtLeast(1e-12)
        val dy = (Projection.yMundo(bounds.latitudeSouth) - Projection.yMundo(bounds.latitudeNorth))
            .coerceAtLeast(1e-12)
        val mundoPx = min(ancho / dx, alto / dy)
        val zoom = (ln(mundoPx / (Projection.TESELA * p.densidad)) / ln(2.0))
            .coerceIn(MapLibreMap.ZOOM_MIN, MapLibreMap.ZOOM_MAX)
        val centro = Projection.aLatLng(
            (Projection.xMundo(bounds.longitudeEast) + Projection.xMundo(bounds.longitudeWest)) / 2,
            (Projection.yMundo(bounds.latitudeSouth) + Projection.yMundo(bounds.latitudeNorth)) / 2,
        )
        CameraPosition(centro, zoom, 0.0, 0.0)
    }
}
