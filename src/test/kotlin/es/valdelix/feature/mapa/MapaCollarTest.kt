package es.valdelix.feature.mapa

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.core.app.ActivityScenario
import es.valdelix.app.MainActivity
import es.valdelix.app.ble.LecturaCollar
import es.valdelix.app.ble.ReceptorBle
import es.valdelix.app.zonas.RepositorioZonas
import es.valdelix.app.zonas.TipoZona
import es.valdelix.app.zonas.Zona
import es.valdelix.domain.METROS_POR_GRADO
import es.valdelix.avanzar
import es.valdelix.lanzarApp
import es.valdelix.mapa
import es.valdelix.vistaDelMapa
import es.valdelix.ReglaApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class MapaCollarTest {

    @get:Rule
    val regla = ReglaApp()

    @Test
    fun mantenerCreaUnaZonaVerTodoEncuadraLasZonasYGuardarVistaAnadeUnaDescarga() {
        val escenario = regla.lanzarApp(demo = true)
        // A long press at 30 % across and 60 % down opens the new-zone dialog for that point.
        regla.onRoot().performTouchInput { longClick(percentOffset(0.3f, 0.6f)) }
        regla.onNodeWithText("Nueva zona").assertExists()
        regla.onNodeWithText("El punto que has marcado").assertExists()
        // Matches only the dialog's Guardar, because other nodes may carry the same text.
        regla.onNode(hasText("Guardar") and hasAnyAncestor(isDialog())).performClick()
        val repositorio = RepositorioZonas.de(ApplicationProvider.getApplicationContext<Application>())
        assertEquals(listOf("Casa"), repositorio.ajustes.value.zonas.map { it.nombre })

        // «Ver todo» encuadra también el círculo entero de una zona lejos del collar.
        repositorio.guardar(Zona(nombre = "Lejos", tipo = TipoZona.SEGURA, latitud = 40.64, longitud = -4.04, radioM = 300))
        regla.onNodeWithContentDescription("Ver todo").performSemanticsAction(SemanticsActions.OnClick)
        regla.avanzar(200)
        // The north edge of the view must reach the far zone's centre plus its 300 m radius
        // converted to degrees, so the whole circle is in frame.
        assertTrue(escenario.mapa()!!.projection.visibleRegion.latLngBounds.latitudeNorth >= 40.64 + 300 / METROS_POR_GRADO)

        // La tarjeta de estado tapa el botón en la pantalla pequeña de Robolectric: clic por accesibilidad.
        regla.onNodeWithContentDescription("Guardar esta zona").performSemanticsAction(SemanticsActions.OnClick)
        // The naming dialog's only text field receives the name of the download.
        regla.onNode(hasSetTextAction()).performTextInput("Sierra")
        regla.onNodeWithText("Empezar a bajar").performClick()
        regla.avanzar(200)
        regla.onNodeWithText("Mapas sin conexión").assertExists()
        regla.onNodeWithText("Sierra").assertExists()
    }
}

/** El color de la marca del collar, leído de la pantalla dibujada. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class MarcaDelCollarTest {

    @get:Rule
    val regla = ReglaApp()

    /**
     * Draws the decor view into a bitmap and reads the pixel at the map view's centre.
     * getLocationInWindow turns the view's position into bitmap coordinates. The lambda writes the
     * result into color, which is then returned.
     */
    private fun colorEnElCentroDelMapa(escenario: ActivityScenario<MainActivity>): Int {
        var color = 0
        escenario.onActivity { a ->
            val raiz = a.window.decorView
            val imagen = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
            raiz.draw(Canvas(imagen))
            val v = vistaDelMapa(a)
            val donde = IntArray(2).also { v.getLocationInWindow(it) }
            color = imagen.getPixel(donde[0] + v.width / 2, donde[1] + v.height / 2)
        }
        return color
    }

    @Test
    fun laMarcaSeVeViejaSinFixOPasadoElListon() {
        val receptor = ReceptorBle.de(ApplicationProvider.getApplicationContext<Application>())
        // Readings are stamped with elapsedRealtime, the clock the map compares against. Without a
        // fix, latitude and longitude are null.
        fun llega(fix: Boolean) = receptor.registrar(
            LecturaCollar(1, fix, if (fix) 40.6 else null, if (fix) -4.04 else null, 80, false, null, null, null, null,
                recibidaMs = SystemClock.elapsedRealtime()),
        )
        // The fix is registered before launch, so the first frame already draws the marker in
        // orange.
        llega(fix = true)
        val escenario = regla.lanzarApp()
        val naranja = android.graphics.Color.rgb(0xE0, 0x59, 0x0D)
        val gris = android.graphics.Color.rgb(0x8A, 0x8F, 0x8A)
        assertEquals(naranja, colorEnElCentroDelMapa(escenario))
        // A reading without a fix turns the marker grey, even though the previous position is
        // still known.
        llega(fix = false)
        regla.avanzar(100)
        assertEquals(gris, colorEnElCentroDelMapa(escenario))
        llega(fix = true)
        // After a new fix, 140 s is still within the limit. A further 20 s, 160 s in all, passes
        // it and the marker turns grey, so the limit lies between 140 and 160 s.
        regla.avanzar(140_000)
        assertEquals(naranja, colorEnElCentroDelMapa(escenario))
        regla.avanzar(20_000)
        assertEquals(gris, colorEnElCentroDelMapa(escenario))
    }
}
