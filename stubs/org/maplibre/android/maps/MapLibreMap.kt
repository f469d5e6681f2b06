// Stand-in for org.maplibre.android.maps.MapLibreMap, UiSettings and Style (MapLibre Native
// 11.8.0): camera state and listeners, styles kept as given (nothing is rendered).
package org.maplibre.android.maps

import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng

class MapLibreMap internal constructor(private val vista: MapView) {

    val uiSettings = UiSettings()

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0)
        private set

    /**
     * The projection is built from the target and zoom only and ignores tilt and bearing, whereas
     * the SDK's projection follows the camera's rotation and tilt.
     */
    val projection: Projection get() = Projection(vista, cameraPosition)

    var style: Style? = null
        private set

    private val principal = Handler(Looper.getMainLooper())
    private val alMover = mutableListOf<OnCameraMoveListener>()
    private val alParar = mutableListOf<OnCameraIdleListener>()
    private val alTocar = mutableListOf<OnMapClickListener>()
    private val alMantener = mutableListOf<OnMapLongClickListener>()

    fun addOnCameraMoveListener(listener: OnCameraMoveListener) { alMover += listener }
    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { alParar += listener }
    fun addOnMapClickListener(listener: OnMapClickListener) { alTocar += listener }
    fun addOnMapLongClickListener(listener: OnMapLongClickListener) { alMantener += listener }

    /** El estilo se da por cargado en la siguiente vuelta del hilo principal, como en el SDK. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val nuevo = Style(builder.uri, builder.json)
        style = null
        principal.post {
            style = nuevo
            callback.onStyleLoaded(nuevo)
        }
    }

    fun moveCamera(update: CameraUpdate) {
        val destino = update.getCameraPosition(this) ?: return
        val target = destino.target ?: cameraPosition.target
        cameraPosition = CameraPosition(
            target, destino.zoom.coerceIn(ZOOM_MIN, ZOOM_MAX), destino.tilt, destino.bearing,
        )
        alMover.toList().forEach { it.onCameraMove() }
        alParar.toList().forEach { it.onCameraIdle() }
    }

    /** Sin animación: el movimiento se aplica de una vez. */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    internal fun tocar(x: Float, y: Float, largo: Boolean) {
        val punto = projection.fromScreenLocation(PointF(x, y))
        if (largo) alMantener.toList().any { it.onMapLongClick(punto) }
        else alTocar.toList().any { it.onMapClick(punto) }
    }

    fun interface OnCameraMoveListener { fun onCameraMove() }
    fun interface OnCameraIdleListener { fun onCameraIdle() }
    fun interface OnMapClickListener { fun onMapClick(point: LatLng): Boolean }
    fun interface OnMapLongClickListener { fun onMapLongClick(point: LatLng): Boolean }

    companion object {
        internal const val ZOOM_MIN = 0.0
        internal const val ZOOM_MAX = 25.5
    }
}

class UiSettings {
    /**
     * These flags are only stored, since this view has no rotate or tilt gestures for them to
     * switch, while in the SDK they turn those gestures on or off.
     */
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
}

/** Un estilo cargado: la URI o el JSON de los que vino. */
class Style internal constructor(val uri: String, val json: String) {

    class Builder {
        internal var uri = ""
        internal var json = ""

        fun fromUri(uri: String): Builder = apply { this.uri = uri }
        fun fromJson(styleJson: String): Builder = apply { json = styleJson }
    }

    fun interface OnStyleLoaded { fun onStyleLoaded(style: Style) }
}
