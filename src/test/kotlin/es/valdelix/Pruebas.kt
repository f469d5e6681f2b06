package es.valdelix

import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import es.valdelix.app.MainActivity
import es.valdelix.app.ble.ReceptorBle
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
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

/** Lanza MainActivity como Android, con el extra `demo` si se pide. */
fun ComposeTestRule.lanzarApp(demo: Boolean = false): ActivityScenario<MainActivity> {
    val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    if (demo) intent.putExtra("demo", true)
    return ActivityScenario.launch<MainActivity>(intent).also { avanzar(500) }
}

/** Deja pasar [ms] milisegundos en el reloj de Compose y en el hilo principal. */
fun ComposeTestRule.avanzar(ms: Long) {
    repeat((ms / 100).toInt()) {
        mainClock.advanceTimeBy(100)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }
    waitForIdle()
}
