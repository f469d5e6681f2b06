package es.valdelix.app.ble

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import es.valdelix.avanzar
import es.valdelix.lanzarApp
import es.valdelix.ReglaApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PantallaCollarTest {

    @get:Rule
    val regla = ReglaApp()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun fichaDelCollarModoYCamino() {
        regla.lanzarApp(demo = true)
        regla.avanzar(2_000)
        regla.onNodeWithText("Collar").performClick()
        regla.onNodeWithText("Collar 1").assertExists()
        regla.onNodeWithText("83 %").assertExists()
        regla.onNodeWithText("con posición · 9 satélites").assertExists()
        regla.onNodeWithText("LIVE").performScrollTo().performClick()
        regla.onNodeWithText("Orden enviada", substring = true).assertExists()
        regla.avanzar(2_000) // la trama siguiente trae el modo pedido
        regla.onNodeWithText("Orden enviada", substring = true).assertDoesNotExist()

        regla.onNodeWithText("Abrir en mapas").performScrollTo().performClick()
        val abiertas = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertTrue(abiertas.any { it.action == Intent.ACTION_VIEW && it.data!!.toString().startsWith("geo:40.6") })

        regla.onNodeWithText("Borrar camino guardado").performScrollTo().performClick()
        assertTrue(ReceptorBle.de(app).estado.value.rastro.isEmpty())
    }

    @Test
    fun sinPermisoOfreceConcederlos() {
        val escenario = regla.lanzarApp()
        regla.onNodeWithText("Collar").performClick()
        regla.onNodeWithText("Todavía no ha llegado ninguna trama", substring = true).assertExists()
        lateinit var alEntrar: Any
        escenario.onActivity { alEntrar = shadowOf(it).lastRequestedPermission }
        regla.onNodeWithText("Conceder permisos").performClick()
        escenario.onActivity {
            val pedido = shadowOf(it).lastRequestedPermission
            assertNotSame(alEntrar, pedido)
            assertTrue(Manifest.permission.BLUETOOTH_SCAN in pedido.requestedPermissions)
        }
    }

    @Test
    fun resumenDeLaConexionSegunFaseYEdad() {
        fun texto(fase: FaseBle, hace: Long?, modo: Int? = 0) = resumenConexion(
            EstadoReceptor(fase = fase, ultima = LecturaCollar(1, true, 1.0, 1.0, 50, false, null, null, null, null, modo, recibidaMs = 0)),
            hace,
        ).first
        assertEquals("Falta el permiso de Bluetooth", texto(FaseBle.SIN_PERMISO, 1))
        assertEquals("Bluetooth apagado", texto(FaseBle.BLUETOOTH_APAGADO, 1))
        assertEquals("Buscando el receptor…", texto(FaseBle.BUSCANDO, 1))
        assertEquals("Conectando con el receptor…", texto(FaseBle.CONECTANDO, 1))
        assertEquals("Receptor conectado · esperando al collar", texto(FaseBle.CONECTADO, null))
        assertEquals("Conectado · collar en línea", texto(FaseBle.CONECTADO, 150))
        assertEquals("Receptor conectado · collar sin señal", texto(FaseBle.CONECTADO, 151))
        assertEquals("Conectado · collar en línea", texto(FaseBle.CONECTADO, 330, modo = 2))
        assertEquals("Receptor conectado · collar sin señal", texto(FaseBle.CONECTADO, 331, modo = 2))
    }

    @Test
    fun textosDeEdadYDistancia() {
        assertEquals("hace 59 s", haceTexto(59))
        assertEquals("hace 2 min 5 s", haceTexto(125))
        assertEquals("hace 1 h 2 min", haceTexto(3725))

        val yo = Location("").apply { latitude = 40.0; longitude = -4.0 }
        fun collar(lat: Double, lon: Double) = LecturaCollar(1, true, lat, lon, 50, false, null, null, null, null, recibidaMs = 0)
        assertEquals("555 m al N", distanciaTexto(yo, collar(40.005, -4.0)))
        assertEquals("1,53 km al O", distanciaTexto(yo, collar(40.0, -4.01795)))
        assertEquals("SE", distanciaTexto(yo, collar(39.999, -3.9987))!!.substringAfterLast(" "))
        assertNull(distanciaTexto(null, collar(40.0, -4.0)))
        assertNull(distanciaTexto(yo, collar(40.0, -4.0).copy(latitud = null)))
    }
}
