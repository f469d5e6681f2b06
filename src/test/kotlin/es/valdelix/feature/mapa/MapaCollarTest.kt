package es.valdelix.feature.mapa

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import es.valdelix.app.zonas.RepositorioZonas
import es.valdelix.avanzar
import es.valdelix.lanzarApp
import es.valdelix.ReglaApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapaCollarTest {

    @get:Rule
    val regla = ReglaApp()

    @Test
    fun mantenerCreaUnaZonaYGuardarVistaAnadeUnaDescarga() {
        regla.lanzarApp(demo = true)
        regla.onRoot().performTouchInput { longClick(percentOffset(0.3f, 0.6f)) }
        regla.onNodeWithText("Nueva zona").assertExists()
        regla.onNodeWithText("El punto que has marcado").assertExists()
        regla.onNodeWithText("Guardar").performClick()
        val zonas = RepositorioZonas.de(ApplicationProvider.getApplicationContext<Application>()).ajustes.value.zonas
        assertEquals(listOf("Casa"), zonas.map { it.nombre })

        // La tarjeta de estado tapa el botón en la pantalla pequeña de Robolectric: clic por accesibilidad.
        regla.onNodeWithContentDescription("Guardar esta zona").performSemanticsAction(SemanticsActions.OnClick)
        regla.onNode(hasSetTextAction()).performTextInput("Sierra")
        regla.onNodeWithText("Empezar a bajar").performClick()
        regla.avanzar(200)
        regla.onNodeWithText("Mapas sin conexión").assertExists()
        regla.onNodeWithText("Sierra").assertExists()
    }
}
