// Stand-in for org.maplibre.android.maps.MapView (MapLibre Native 11.8.0). The real view renders
// with a native library that cannot load on the JVM: this one draws only a plain background and
// turns taps and long presses (told apart when the finger lifts) into the map's click and
// long-click listeners.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

open class MapView(context: Context) : FrameLayout(context) {

    private val mapa = MapLibreMap(this)
    private val principal = Handler(Looper.getMainLooper())
    private var destruida = false

    private var abajo: MotionEvent? = null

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

    /** Un toque corto es un clic; uno que dura lo de una pulsación larga, un clic largo. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> abajo = MotionEvent.obtain(event)
            MotionEvent.ACTION_UP -> abajo?.let { d ->
                val quieto = Math.hypot((event.x - d.x).toDouble(), (event.y - d.y).toDouble()) <
                    ViewConfiguration.get(context).scaledTouchSlop
                val largo = event.eventTime - d.eventTime >= ViewConfiguration.getLongPressTimeout()
                if (quieto) mapa.tocar(event.x, event.y, largo)
                abajo = null
            }
            MotionEvent.ACTION_CANCEL -> abajo = null
        }
        return true
    }
}

fun interface OnMapReadyCallback {
    fun onMapReady(maplibreMap: MapLibreMap)
}
