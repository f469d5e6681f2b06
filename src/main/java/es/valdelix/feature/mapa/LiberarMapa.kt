/*
 * Tears down a MapLibre view when its Compose effect ends: it detaches the lifecycle observer,
 * clears the shared map state, then moves the view through pause, stop and destroy in that order.
 */
package es.valdelix.feature.mapa

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

class LiberarMapa(
    private val ciclo: Lifecycle,
    private val observador: LifecycleEventObserver,
    private val mapView: MapView,
    private val mapa: MutableState<MapLibreMap?>,
) : DisposableEffectResult {
    override fun dispose() {
        ciclo.removeObserver(observador)
        // Cleared before the view is destroyed, so readers of this state get null instead of a map
        // whose view is gone.
        mapa.value = null
        mapView.onPause()
        mapView.onStop()
        mapView.onDestroy()
    }
}
