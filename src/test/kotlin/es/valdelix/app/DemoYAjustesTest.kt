package es.valdelix.app

import android.Manifest
import android.app.Application
import android.content.pm.ApplicationInfo
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import es.valdelix.app.ble.LecturaCollar
import es.valdelix.app.ble.ReceptorBle
import es.valdelix.avanzar
import es.valdelix.lanzarApp
import es.valdelix.mapa
import es.valdelix.ReglaApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DemoYAjustesTest {

    @get:Rule
    val regla = ReglaApp()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val ubicaciones get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private val prefs get() = app.getSharedPreferences("ajustes", 0)

    @Test
    fun demoConCollarSimuladoZoomYEstilo() {
        val escenario = regla.lanzarApp(demo = true) { putExtra("zoom", 14f); putExtra("estilo", "demotiles") }
        regla.onNodeWithText("Demostración: collar simulado").assertExists()
        regla.onNodeWithText("z 14.0", substring = true).assertExists()
        assertEquals("https://demotiles.maplibre.org/style.json", escenario.mapa()!!.style!!.uri)
        val antes = ReceptorBle.de(app).estado.value.lecturas
        regla.avanzar(4_000)
        assertEquals(antes + 2, ReceptorBle.de(app).estado.value.lecturas)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun sinDepurarSeIgnoranLosExtras() {
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        regla.lanzarApp(demo = true)
        regla.onNodeWithText("Demostración: collar simulado").assertDoesNotExist()
    }

    @Test
    fun modoSolCompartidoEntreAjustesYMapa() {
        regla.lanzarApp()
        regla.onNodeWithText("Ajustes").performClick()
        regla.onNodeWithText("Pantalla").performClick()
        regla.onNodeWithText("Valdelix 0.7.0", substring = true).assertExists()
        regla.onNode(isToggleable()).performClick()
        assertTrue(prefs.getBoolean("modoSol", false))
        regla.onNodeWithText("Mapa").performClick()
        regla.onNodeWithContentDescription("Quitar modo sol").performSemanticsAction(SemanticsActions.OnClick)
        assertFalse(prefs.getBoolean("modoSol", true))
    }

    @Test
    fun miUbicacionConPermisoSinCambiarPorOtraPeor() {
        fun fijo(lat: Double, precision: Float, ms: Long) =
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = -4.0; accuracy = precision; time = ms; elapsedRealtimeNanos = ms * 1_000_000 }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ubicaciones.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        ubicaciones.setLastKnownLocation(LocationManager.GPS_PROVIDER, fijo(40.0, 10f, 1_000_000))
        ReceptorBle.de(app).registrar(LecturaCollar(1, true, 40.005, -4.0, 80, false, null, null, null, null, recibidaMs = 0))
        regla.lanzarApp()
        regla.onNodeWithText("a 555 m al N", substring = true).assertExists()
        ubicaciones.simulateLocation(fijo(40.004, 16f, 1_004_000)) // peor y reciente: no cambia
        regla.avanzar(3_000) // las peticiones de ubicación son cada 3 s
        regla.onNodeWithText("a 555 m al N", substring = true).assertExists()
        ubicaciones.simulateLocation(fijo(40.0045, 14f, 1_008_000))
        regla.avanzar(3_000)
        regla.onNodeWithText("a 55 m al N", substring = true).assertExists()
        ubicaciones.simulateLocation(fijo(40.0, 500f, 1_024_000)) // 16 s después: vale aunque sea peor
        regla.avanzar(3_000)
        regla.onNodeWithText("a 555 m al N", substring = true).assertExists()
    }

    @Test
    fun sinPermisoDeUbicacionNoSeEscucha() {
        ubicaciones.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        regla.lanzarApp()
        assertTrue(ubicaciones.locationUpdateListeners.isEmpty())
    }
}
