package es.valdelix

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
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
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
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

private val abiertas = mutableListOf<ActivityScenario<MainActivity>>()

/**
 * Regla de las pruebas de pantalla: singletons limpios antes de cada prueba y, después, las
 * actividades lanzadas cerradas (una composición viva volvería a crear los singletons con el
 * contexto de una prueba anterior).
 */
class ReglaApp(private val compose: ComposeTestRule = createEmptyComposeRule()) : ComposeTestRule by compose {
    override fun apply(base: Statement, description: Description): Statement = compose.apply(object : Statement() {
        override fun evaluate() {
            reiniciarSingletons()
            try { base.evaluate() } finally { abiertas.onEach { it.close() }.clear() }
        }
    }, description)
}

/** Lanza MainActivity como Android, con el extra `demo` si se pide y los [extras] dados. */
fun ComposeTestRule.lanzarApp(demo: Boolean = false, extras: Intent.() -> Unit = {}): ActivityScenario<MainActivity> {
    val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    if (demo) intent.putExtra("demo", true)
    intent.extras()
    return ActivityScenario.launch<MainActivity>(intent).also { abiertas += it; avanzar(500) }
}

/** Deja pasar [ms] milisegundos en el reloj de Compose y en el hilo principal. */
fun ComposeTestRule.avanzar(ms: Long) {
    repeat((ms / 100).toInt()) {
        mainClock.advanceTimeBy(100)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }
    waitForIdle()
}

/** La vista del mapa en la ventana de [actividad]. */
fun vistaDelMapa(actividad: Activity): MapView {
    val vistas = ArrayDeque(listOf(actividad.window.decorView))
    while (true) when (val v = vistas.removeFirst()) {
        is MapView -> return v
        is ViewGroup -> (0 until v.childCount).forEach { vistas += v.getChildAt(it) }
    }
}

/** El mapa de la pantalla (el sustituto de MapLibre lo entrega en el hilo principal). */
fun ActivityScenario<MainActivity>.mapa(): MapLibreMap? {
    var mapa: MapLibreMap? = null
    onActivity { vistaDelMapa(it).getMapAsync { m -> mapa = m } }
    ShadowLooper.idleMainLooper()
    return mapa
}
