/*
 * Keeps a live snapshot of one jornada in a single StateFlow, fed by a radio link. Once iniciar
 * runs, separate collectors fold link status, unit positions and aviso acknowledgements into that
 * snapshot. Each new position re-evaluates every puesto. Every change goes through update, so
 * concurrent collectors don't overwrite each other's edits.
 */
package es.valdelix.data

import es.valdelix.domain.CriterioPuesto
import es.valdelix.domain.EventoUnidad
import es.valdelix.domain.Jornada
import es.valdelix.domain.PosicionUnidad
import es.valdelix.domain.TipoAviso
import es.valdelix.domain.Unidad
import es.valdelix.domain.evaluarPuesto
import es.valdelix.domain.relojDelSistemaMs
import es.valdelix.radio.RadioLink
import es.valdelix.radio.ResultadoEnvio
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SeguimientoJornada(
    jornada: Jornada,
    unidades: List<Unidad>,
    private val radio: RadioLink,
    private val scope: CoroutineScope,
    private val ahoraMs: () -> Long = ::relojDelSistemaMs,
    private val criterio: CriterioPuesto = CriterioPuesto(),
) {
    private val _estado = MutableStateFlow(EstadoEnVivo(jornada = jornada, unidades = unidades))
    val estado: StateFlow<EstadoEnVivo> = _estado.asStateFlow()

    fun iniciar() {
        // Each collect suspends for as long as its flow runs, so each one needs its own coroutine.
        scope.launch { radio.estado.collect { e -> _estado.update { it.copy(enlace = e) } } }
        scope.launch { radio.posiciones.collect { p -> alRecibirPosicion(p) } }
        scope.launch { radio.eventos.collect { ev -> alRecibirEvento(ev) } }
        scope.launch { radio.conectar() }
    }

    /**
     * Re-evaluating with a fresh clock reading lets puesto states change over time even when no
     * new positions arrive.
     */
    fun reevaluar() {
        _estado.update { conPuestosEvaluados(it) }
    }

    suspend fun enviarAviso(tipo: TipoAviso): ResultadoEnvio {
        val resultado = radio.enviarAviso(tipo)
        // An aviso is recorded only once the radio reports it as sent, and it replaces any aviso
        // already in progress.
        if (resultado is ResultadoEnvio.Enviado) {
            _estado.update { it.copy(aviso = AvisoEnCurso(tipo, ahoraMs())) }
        }
        return resultado
    }

    private fun alRecibirPosicion(p: PosicionUnidad) {
        _estado.update { vivo ->
            conPuestosEvaluados(vivo.copy(ultimas = vivo.ultimas + (p.unidad to p)))
        }
    }

    private fun alRecibirEvento(ev: EventoUnidad) {
        if (ev !is EventoUnidad.AcuseAviso) return
        _estado.update { vivo ->
            val av = vivo.aviso
            // Acknowledgements are dropped when no aviso is in progress or when they answer a
            // different tipo.
            if (av == null || av.tipo != ev.aviso) vivo
            else vivo.copy(aviso = av.copy(acuses = av.acuses + ev.unidad))
        }
    }

    private fun conPuestosEvaluados(vivo: EstadoEnVivo): EstadoEnVivo {
        // The clock is read once, so every puesto is judged at the same instant, and that instant
        // is what gets stored in `actualizadoMs`.
        val ahora = ahoraMs()
        val puestos = vivo.jornada.puestos.associate { p ->
            val u = vivo.unidadDelPuesto(p.numero)
            // A puesto with no unit, or whose unit hasn't reported yet, is evaluated with a null
            // position.
            val ult = if (u != null) vivo.ultimas[u.id] else null
            p.numero to evaluarPuesto(p, ult, ahora, criterio)
        }
        return vivo.copy(estadoPuestos = puestos, actualizadoMs = ahora)
    }
}
