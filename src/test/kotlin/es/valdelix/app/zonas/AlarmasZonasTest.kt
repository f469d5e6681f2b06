/*
 * Tests geofence alarms, from the pure hysteresis logic of VigilanteZonas up to the alerts
 * ServicioReceptor posts. Positions are built by moving metres due north of the 40°, −4° zone
 * centre, converted with GRADOS_POR_METRO. The readings go through ReceptorBle.registrar or
 * directly through GuardianZonas.procesar. GuardianZonas.enAlarma, the notification text and
 * estado.modoPedido show the outcome. Every test starts from reset singletons.
 */
package es.valdelix.app.zonas

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import es.valdelix.app.ble.EstadoReceptor
import es.valdelix.app.ble.LecturaCollar
import es.valdelix.app.ble.ReceptorBle
import es.valdelix.app.ble.ServicioReceptor
import es.valdelix.reiniciarSingletons
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Grados de latitud por metro hacia el norte, a 40°. */
private const val GRADOS_POR_METRO = 1 / 111_035.0

@RunWith(RobolectricTestRunner::class)
class AlarmasZonasTest {

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val avisos get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Every zone is a 100 m circle centred on 40°, −4°, and the zone id is the type name.
     */
    private fun zona(tipo: TipoZona, ahorro: Boolean = false) =
        Zona(id = tipo.name, nombre = "Casa", tipo = tipo, latitud = 40.0, longitud = -4.0, radioM = 100, ahorroDentro = ahorro)

    /**
     * Arguments are positional. Only fix, latitude, longitude and mode change, and recibidaMs is
     * fixed at 0.
     */
    private fun lectura(metrosAlNorte: Double, modo: Int = 0, fix: Boolean = true) = LecturaCollar(
        1, fix, 40.0 + metrosAlNorte * GRADOS_POR_METRO, -4.0, 80, true, null, null, null, null, modo, recibidaMs = 0,
    )

    /**
     * Alerts are looked up by zona.id.hashCode(), so a zone's exit alert and return alert share
     * one notification slot.
     */
    private fun textoDelAviso(zona: Zona) =
        avisos.getNotification(zona.id.hashCode())?.extras?.getString(Notification.EXTRA_TEXT)

    @Before
    fun antes() = reiniciarSingletons()

    @Test
    fun elServicioAvisaAlSalirYAlVolverYPideElModo() {
        shadowOf(app).grantPermissions(*ReceptorBle.PERMISOS, Manifest.permission.POST_NOTIFICATIONS)
        val casa = zona(TipoZona.SEGURA, ahorro = true)
        // liveAlEscapar(false) together with ahorroDentro = true is what makes the exit request
        // mode 0 and the return request mode 2 further down.
        RepositorioZonas.de(app).apply { guardar(casa); liveAlEscapar(false) }
        ServicioReceptor.arrancar(app)
        Robolectric.buildService(ServicioReceptor::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val receptor = ReceptorBle.de(app)
        // Idling the main looper lets the service react to each registered reading before the
        // asserts run.
        fun llega(metros: Double) { receptor.registrar(lectura(metros)); ShadowLooper.idleMainLooper() }

        llega(0.0)
        assertNull(textoDelAviso(casa))
        llega(200.0)
        assertEquals(setOf(casa.id), GuardianZonas.enAlarma.value)
        assertEquals("Collar 1 ha salido de «Casa»", textoDelAviso(casa))
        assertEquals(0, receptor.estado.value.modoPedido)
        llega(0.0)
        assertTrue(GuardianZonas.enAlarma.value.isEmpty())
        assertEquals("Collar 1 ha vuelto a «Casa»", textoDelAviso(casa))
        assertEquals(2, receptor.estado.value.modoPedido)
    }

    @Test
    fun vigilanteConHisteresisSegunElTipo() {
        val v = VigilanteZonas()
        fun sucesos(zona: Zona, vararg metros: Double) = metros.map { m ->
            v.evaluar(listOf(zona), 40.0 + m * GRADOS_POR_METRO, -4.0).singleOrNull()?.javaClass?.simpleName
        }
        val segura = zona(TipoZona.SEGURA)
        // For the safe zone, 110 m stays quiet and 120 m raises the alarm. After that, 90 m stays
        // quiet and 80 m is the return. The exit edge lies between 110 and 120 m, and the return
        // edge between 80 and 90 m. The first reading only sets the state.
        assertEquals(listOf(null, null, "Alarma", null, "Vuelta"), sucesos(segura, 0.0, 110.0, 120.0, 90.0, 80.0))
        val prohibida = zona(TipoZona.PROHIBIDA)
        // The forbidden zone is the mirror case. It starts outside at 300 m with no event, raises
        // the alarm on entering at 80 m and reports the return on leaving at 120 m.
        assertEquals(listOf(null, null, "Alarma", null, "Vuelta"), sucesos(prohibida, 300.0, 90.0, 80.0, 110.0, 120.0))
        // Quitar la zona la olvida: al volver es nueva y calla.
        v.evaluar(emptyList(), 40.0, -4.0)
        assertEquals(listOf(null), sucesos(prohibida, 0.0))
        assertTrue(v.estaDentro(prohibida.id)!!)
    }

    @Test
    fun guardianPideLiveYLoQuitaSinAvisosSinPermiso() {
        // A GuardianZonas built directly, without the notification permission, must change estado
        // and enAlarma while posting no alert.
        val guardian = GuardianZonas(app)
        val receptor = ReceptorBle.de(app)
        RepositorioZonas.de(app).guardar(zona(TipoZona.PROHIBIDA))
        var n = 0
        // Each call raises lecturas, which is how the guardian tells a new reading from a repeated
        // one.
        fun llega(l: LecturaCollar) = guardian.procesar(EstadoReceptor(ultima = l, lecturas = ++n))

        llega(lectura(300.0))
        llega(lectura(0.0))
        // Without liveAlEscapar set, entering the forbidden zone asks for mode 1.
        assertEquals(1, receptor.estado.value.modoPedido) // LIVE al escaparse, por defecto activo
        assertEquals(setOf("PROHIBIDA"), GuardianZonas.enAlarma.value)
        // Sin fix, o la misma lectura otra vez, no cuentan.
        llega(lectura(300.0, fix = false))
        // The same lecturas count as before, so this call counts as a repeat and is ignored.
        guardian.procesar(EstadoReceptor(ultima = lectura(300.0), lecturas = n))
        assertEquals(setOf("PROHIBIDA"), GuardianZonas.enAlarma.value)
        // A fresh fix at 300 m leaves the forbidden zone. This reading reports mode 1, and the
        // guardian then asks for mode 0.
        llega(lectura(300.0, modo = 1))
        assertEquals(0, receptor.estado.value.modoPedido)
        assertTrue(avisos.allNotifications.isEmpty())
    }
}
