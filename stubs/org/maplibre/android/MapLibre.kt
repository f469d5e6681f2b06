// Stand-in for org.maplibre.android.MapLibre (MapLibre Native 11.8.0), whose native renderer
// cannot load on the JVM. Only the members that Valdelix calls, with the SDK's signatures.
package org.maplibre.android

import android.content.Context

/** Punto de entrada de la biblioteca: un único ejemplar por proceso. */
class MapLibre private constructor() {
    companion object {
        private var instancia: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instancia ?: MapLibre().also { instancia = it }
    }
}
