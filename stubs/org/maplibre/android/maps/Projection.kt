// Stand-in for org.maplibre.android.maps.Projection (MapLibre Native 11.8.0): screen pixels to
// and from coordinates in Web Mercator, from the camera and the view's size (512 px tiles at
// zoom 0, scaled by the screen density, as the SDK does).
package org.maplibre.android.maps

import android.graphics.PointF
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

class Projection internal constructor(vista: MapView, private val camara: CameraPosition) {

    internal val anchoPx = vista.width
    internal val altoPx = vista.height
    internal val densidad = vista.resources.displayMetrics.density.toDouble()

    /** Lado del mundo en píxeles al zoom de la cámara. */
    private val mundoPx = TESELA * densidad * 2.0.pow(camara.zoom)
    private val centroX = xMundo(camara.target?.longitude ?: 0.0)
    private val centroY = yMundo(camara.target?.latitude ?: 0.0)

    fun toScreenLocation(location: LatLng) = PointF(
        ((xMundo(location.longitude) - centroX) * mundoPx + anchoPx / 2.0).toFloat(),
        ((yMundo(location.latitude) - centroY) * mundoPx + altoPx / 2.0).toFloat(),
    )

    fun fromScreenLocation(point: PointF): LatLng =
        aLatLng(centroX + (point.x - anchoPx / 2.0) / mundoPx, centroY + (point.y - altoPx / 2.0) / mundoPx)

    val visibleRegion: VisibleRegion
        get() {
            val arribaIzq = fromScreenLocation(PointF(0f, 0f))
            val arribaDer = fromScreenLocation(PointF(anchoPx.toFloat(), 0f))
            val abajoIzq = fromScreenLocation(PointF(0f, altoPx.toFloat()))
            val abajoDer = fromScreenLocation(PointF(anchoPx.toFloat(), altoPx.toFloat()))
            return VisibleRegion(
                arribaIzq, arribaDer, abajoIzq, abajoDer,
                LatLngBounds(arribaIzq.latitude, abajoDer.longitude, abajoDer.latitude, arribaIzq.longitude),
            )
        }

    fun getMetersPerPixelAtLatitude(latitude: Double): Double =
        cos(latitude * PI / 180) * 2 * PI * RADIO_TIERRA_M / mundoPx

    internal companion object {
        const val TESELA = 512.0
        const val RADIO_TIERRA_M = 6_378_137.0

        /** Longitud → x del mundo, de 0 a 1. */
        fun xMundo(lon: Double) = (lon + 180.0) / 360.0

        /** Latitud → y del mundo, de 0 (norte) a 1 (sur). */
        fun yMundo(lat: Double): Double {
            val r = lat.coerceIn(-85.05112878, 85.05112878) * PI / 180
            return (1 - ln(tan(r) + 1 / cos(r)) / PI) / 2
        }

        fun aLatLng(x: Double, y: Double) =
            LatLng(atan(kotlin.math.sinh(PI * (1 - 2 * y))) * 180 / PI, x * 360.0 - 180.0)
    }
}
