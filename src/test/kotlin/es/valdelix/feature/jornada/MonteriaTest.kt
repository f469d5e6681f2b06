/*
 * Tests the hunt-day flow (jornada). It covers posts and units on screen with simulated data, the
 * evaluarPuesto rules, the FakeLink simulated radio and acknowledgement counting in
 * SeguimientoJornada. The coroutine tests pass currentTime as the clock and backgroundScope as the
 * scope, so runTest's virtual time drives every timer and advanceTimeBy replaces real waiting. In
 * the sample data unit 18 never acknowledges and post 12 has wandered, and the UI test and the
 * FakeLink test both check this.
 */
package es.valdelix.feature.jornada

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import es.valdelix.avanzar
import es.valdelix.domain.Coordenada
import es.valdelix.domain.CriterioPuesto
import es.valdelix.domain.EstadoPuesto
import es.valdelix.domain.EventoUnidad
import es.valdelix.domain.IdUnidad
import es.valdelix.domain.PosicionUnidad
import es.valdelix.domain.Puesto
import es.valdelix.domain.TipoAviso
import es.valdelix.domain.evaluarPuesto
import es.valdelix.data.SeguimientoJornada
import es.valdelix.lanzarApp
import es.valdelix.radio.EstadoEnlace
import es.valdelix.radio.FakeLink
import es.valdelix.radio.RadioLink
import es.valdelix.radio.ResultadoEnvio
import es.valdelix.radio.ejemplo.MonteriaDeEjemplo
import es.valdelix.ReglaApp
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class MonteriaTest {

    @get:Rule
    val regla = ReglaApp()

    @Test
    fun laMonteriaDeEjemploListaUnidadesYCuentaAcuses() {
        // The demo is switched on from Ajustes. The unit list then shows posts but not the
        // receiver.
        regla.lanzarApp()
        regla.onNodeWithText("Ajustes").performClick()
        regla.onNodeWithText("Demo montería").performClick()
        regla.onNodeWithText("Datos simulados", substring = true).assertExists()
        regla.onNodeWithText("Unidades").performClick()
        regla.onNodeWithText("PUESTO 01").assertExists()
        regla.onNodeWithText("RECEPTOR").assertDoesNotExist()
        regla.onNodeWithText("Jornada").performClick()
        // Sixteen seconds of virtual time is enough for the simulated receiver to report itself
        // connected.
        regla.avanzar(16_000)
        regla.onNodeWithText("Receptor conectado (jornada simulada)").assertExists()
        regla.onNodeWithText("Avisar a todos: fin de montería").performScrollTo().performClick()
        regla.avanzar(3_000)
        // Three seconds after the end-of-hunt alert, 19 of the 20 posts have acknowledged it, and
        // post 18 is named as unconfirmed.
        regla.onNodeWithText("Aviso enviado · 19 de 20 puestos lo han recibido").performScrollTo()
        regla.onNodeWithText("Sin confirmar: PUESTO 18").assertExists()
    }

    @Test
    fun evaluarPuestoYDistancia() {
        val puesto = Puesto(1, Coordenada(40.0, -4.0))
        // A post counts as in place within 40 m, and counts as silent once its last position is
        // more than 20 000 ms old.
        val criterio = CriterioPuesto(toleranciaMetros = 40.0, sinSenalTrasMs = 20_000)
        // The position is stamped hace ms before a fixed now of 100 000.
        fun en(lat: Double, hace: Long) = evaluarPuesto(puesto, PosicionUnidad(IdUnidad(1), Coordenada(lat, -4.0), 100_000 - hace), 100_000, criterio)
        assertEquals(EstadoPuesto.SIN_DATOS, evaluarPuesto(puesto, null, 0, criterio))
        assertEquals(EstadoPuesto.EN_SU_SITIO, en(40.0, 20_000))
        // 20 000 ms still counts as in place and 20 001 ms as silent, so the age limit itself is
        // allowed.
        assertEquals(EstadoPuesto.SIN_SENAL, en(40.0, 20_001))
        // Degrees of latitude for 40 m, found by scaling the 0.001° step by 40 over its length in
        // metres. That is about 40 / 111.19 × 0.001 ≈ 0.00036°.
        val borde = 40.0 / Coordenada(40.0, -4.0).distanciaMetros(Coordenada(40.001, -4.0)) * 0.001
        assertEquals(EstadoPuesto.EN_SU_SITIO, evaluarPuesto(puesto, PosicionUnidad(IdUnidad(1), Coordenada(40.0 + borde * 0.999999, -4.0), 0), 0, criterio))
        assertEquals(EstadoPuesto.FUERA_DE_SITIO, en(40.0 + borde * 1.001, 0))
        // 0.001° of latitude is about 111.19 m, which fits a sphere of radius 6 371 km, where 6
        // 371 000 × π / 180 × 0.001 ≈ 111.19.
        assertEquals(111.19, Coordenada(40.0, -4.0).distanciaMetros(Coordenada(40.001, -4.0)), 0.01)
    }

    @Test
    fun fakeLinkCallaUnPuestoMueveOtroYAcusanLosDemas() = runTest {
        val link = FakeLink(MonteriaDeEjemplo.jornada, MonteriaDeEjemplo.unidades, MonteriaDeEjemplo.rastros, backgroundScope, { currentTime })
        // Before conectar the link refuses to send.
        assertTrue(link.enviarAviso(TipoAviso.ALTO) is ResultadoEnvio.Fallo)
        val posiciones = mutableListOf<PosicionUnidad>()
        val eventos = mutableListOf<EventoUnidad>()
        // The collectors are started before conectar, so no emitted position or event is missed.
        backgroundScope.launch { link.posiciones.collect { posiciones += it } }
        backgroundScope.launch { link.eventos.collect { eventos += it } }
        link.conectar()
        // 300 ms plus seven 2 000 ms cycles, plus 1 ms. By then the link is connected, and unit 18
        // has sent only three positions.
        advanceTimeBy(300 + 2_000 * 7 + 1)
        assertEquals(EstadoEnlace.CONECTADO, link.estado.value)
        assertEquals(3, posiciones.count { it.unidad == IdUnidad(18) })
        fun lejos(n: Int) = posiciones.last { it.unidad == IdUnidad(n) }.coordenada
            .distanciaMetros(MonteriaDeEjemplo.jornada.puesto(n)!!.posicion)
        // Unit 12 is more than the 40 m tolerance from its post, while every other reporting unit
        // is within 10 m.
        assertTrue(lejos(12) > 40.0)
        assertTrue((1..20).filter { it != 12 && it != 18 }.all { lejos(it) < 10.0 })

        assertEquals(ResultadoEnvio.Enviado, link.enviarAviso(TipoAviso.FIN_DE_MONTERIA))
        // Twenty slots of 120 ms cover the staggered acknowledgements.
        advanceTimeBy(120 * 20)
        val acuses = eventos.filterIsInstance<EventoUnidad.AcuseAviso>()
        // Acknowledgements arrive in unit order, and unit 18 has none.
        assertEquals((1..20).filter { it != 18 }.map { IdUnidad(it) }, acuses.map { it.unidad })
    }

    @Test
    fun soloCuentanLosAcusesDelAvisoEnCurso() = runTest {
        val eventos = MutableSharedFlow<EventoUnidad>()
        // This RadioLink stub sends whatever this test emits into its shared flow.
        val radio = object : RadioLink {
            override val estado = MutableStateFlow(EstadoEnlace.CONECTADO)
            override val posiciones = emptyFlow<PosicionUnidad>()
            override val eventos = eventos
            override suspend fun conectar() = Unit
            override suspend fun desconectar() = Unit
            override suspend fun enviarAviso(tipo: TipoAviso) = ResultadoEnvio.Enviado
            override suspend fun pedirSonido(unidad: IdUnidad) = ResultadoEnvio.Enviado
        }
        val s = SeguimientoJornada(MonteriaDeEjemplo.jornada, MonteriaDeEjemplo.unidades, radio, backgroundScope, { currentTime })
        s.iniciar()
        // The shared flow has no replay. runCurrent lets SeguimientoJornada subscribe first, so
        // each emit below is delivered and not dropped.
        runCurrent()
        eventos.emit(EventoUnidad.AcuseAviso(IdUnidad(1), TipoAviso.ALTO)) // sin aviso en curso
        s.enviarAviso(TipoAviso.FIN_DE_MONTERIA)
        eventos.emit(EventoUnidad.AcuseAviso(IdUnidad(2), TipoAviso.ALTO))
        eventos.emit(EventoUnidad.AcuseAviso(IdUnidad(3), TipoAviso.FIN_DE_MONTERIA))
        runCurrent()
        // Only the acknowledgement that matches the type of the alert in progress counts. The one
        // sent before any alert and the one for ALTO are ignored.
        assertEquals(setOf(IdUnidad(3)), s.estado.value.aviso!!.acuses)
    }
}
