// Stand-in for org.maplibre.android.maps.MapView (MapLibre Native 11.8.0). The real view renders
// with a native library that cannot load on the JVM: this one draws only a plain background and
// turns taps and long presses into the map's click and long-click listeners.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout

open class MapView(context: Context) : FrameLayout(context) {

    private val mapa = MapLibreMap(this)
    private val principal = Handler(Looper.getMainLooper())
    private var destruida = false

    private val gestos = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            mapa.tocar(e.x, e.y, largo = false)
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            mapa.tocar(e.x, e.y, largo = true)
        }
    })

    init {
        setBackgroundColor(Color.rgb(0xE9, 0xED, 0xE3))
    }

    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit

    fun onDestroy() {
        destruida = true
        principal.removeCallbacksAndMessages(null)
    }

    /** Como en el SDK, el mapa llega después, en el hilo principal. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        principal.post { if (!destruida) callback.onMapReady(mapa) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = gestos.onTouchEvent(event)
}

fun interface OnMapReadyCallback {
    fun onMapReady(maplibreMap: MapLibreMap)
}
