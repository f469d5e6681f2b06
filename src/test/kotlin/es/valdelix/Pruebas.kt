package es.valdelix

import es.valdelix.app.ble.ReceptorBle
import es.valdelix.app.zonas.GuardianZonas
import es.valdelix.app.zonas.RepositorioZonas
import es.valdelix.feature.mapa.GestorMapasOffline
import kotlinx.coroutines.flow.MutableStateFlow
import org.maplibre.android.offline.OfflineManager

/**
 * Robolectric reutiliza las clases entre pruebas: los singletons de la app (y el gestor offline
 * del sustituto de MapLibre) guardarían el contexto y el estado de la prueba anterior.
 */
fun reiniciarSingletons() {
    listOf(ReceptorBle::class.java, RepositorioZonas::class.java, GestorMapasOffline::class.java, OfflineManager::class.java)
        .forEach { c -> c.getDeclaredField("instancia").apply { isAccessible = true }.set(null, null) }
    GuardianZonas::class.java.getDeclaredField("_enAlarma").apply { isAccessible = true }
        .let { @Suppress("UNCHECKED_CAST") (it.get(null) as MutableStateFlow<Set<String>>).value = emptySet() }
}
