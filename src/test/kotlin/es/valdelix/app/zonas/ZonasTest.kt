/*
 * UI and storage tests for geofence zones, driven through the Compose screens that ReglaApp
 * launches. The flow creates a zone from the user's position, saves it as forbidden, and turns off
 * "LIVE al escaparse". It then checks that a freshly built RepositorioZonas reads back the same
 * data, and that the zone can then be edited and deleted. A last test writes broken JSON into the
 * "zonas" preferences and expects an empty list.
 */
package es.valdelix.app.zonas

import android.app.Application
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import es.valdelix.avanzar
import es.valdelix.lanzarApp
import es.valdelix.ReglaApp
import es.valdelix.reiniciarSingletons
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZonasTest {

    @get:Rule
    val regla = ReglaApp()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun sinCentroNoSeCreaZona() {
        // Launched without demo there is no position to centre on, so the create button stays
        // disabled.
        regla.lanzarApp()
        regla.onNodeWithText("Zonas").performClick()
        regla.onNodeWithText("Crear zona").assertIsNotEnabled()
    }

    @Test
    fun creaEditaYBorraUnaZonaQueSeGuarda() {
        // Demo mode supplies a position, which enables the button and the "Donde estoy yo" option.
        regla.lanzarApp(demo = true)
        regla.onNodeWithText("Zonas").performClick()
        regla.onNodeWithText("Crear zona").assertIsEnabled().performClick()
        regla.onNodeWithText("Donde estoy yo").performScrollTo().performClick()
        regla.onNodeWithText("Prohibida").performClick()
        regla.onNodeWithText("Guardar").performClick()
        regla.onNodeWithText("Radio de 100 m").assertExists()
        // The settings switch is the only toggleable node on screen, and it is on by default. One
        // click stores liveAlEscapar = false.
        regla.onNode(isToggleable()).performClick() // «LIVE al escaparse»

        // Un repositorio nuevo lee lo mismo de las preferencias «zonas».
        reiniciarSingletons()
        val guardadas = RepositorioZonas.de(app).ajustes.value
        assertEquals(listOf("Casa"), guardadas.zonas.map { it.nombre })
        assertEquals(TipoZona.PROHIBIDA, guardadas.zonas[0].tipo)
        // The latitude comes from the demo position picked with "Donde estoy yo".
        assertEquals(40.5992, guardadas.zonas[0].latitud, 1e-9)
        assertFalse(guardadas.liveAlEscapar)

        regla.onNodeWithText("Casa").performScrollTo().performClick()
        regla.onNodeWithText("Cambiar zona").assertExists()
        regla.onNodeWithText("Sin cambiar").assertExists()
        regla.onNodeWithText("Borrar").performClick()
        // Gives the deletion time to settle before the empty-list text is checked.
        regla.avanzar(100)
        regla.onNodeWithText("Todavía no hay ninguna zona", substring = true).assertExists()
    }

    @Test
    fun unJsonEstropeadoSeLeeComoListaVacia() {
        // The JSON array is never closed. commit writes it at once, so the repository reads the
        // broken value on construction.
        app.getSharedPreferences("zonas", 0).edit().putString("zonas", "[{\"id\":1}").commit()
        assertTrue(RepositorioZonas.de(app).ajustes.value.zonas.isEmpty())
    }
}
