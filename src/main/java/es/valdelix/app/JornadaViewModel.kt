package es.valdelix.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import es.valdelix.data.EstadoEnVivo
import es.valdelix.data.SeguimientoJornada
import es.valdelix.domain.CriterioPuesto
import es.valdelix.domain.TipoAviso
import es.valdelix.radio.FakeLink
import es.valdelix.radio.RadioLink
import es.valdelix.radio.ejemplo.MonteriaDeEjemplo

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

/**
 * Lleva la jornada (el seguimiento de puestos y los avisos) y expone su [estado] a la pantalla.
 */
class JornadaViewModel : ViewModel() {

    /**
     * Simulated radio fed from the example data, ticking every 2,000 ms. It lives in
     * viewModelScope, so it stops when the ViewModel is cleared.
     */
    private val radio: RadioLink = FakeLink(
        jornada = MonteriaDeEjemplo.jornada,
        unidades = MonteriaDeEjemplo.unidades,
        rastros = MonteriaDeEjemplo.rastros,
        scope = viewModelScope,
        intervaloMs = 2_000L,
    )
    /**
     * Uses the same jornada and unidades as the radio, so both start from one example state. A
     * puesto is judged over a 20,000 ms window.
     */
    private val seguimiento = SeguimientoJornada(
        jornada = MonteriaDeEjemplo.jornada,
        unidades = MonteriaDeEjemplo.unidades,
        radio = radio,
        scope = viewModelScope,
        criterio = CriterioPuesto(sinSenalTrasMs = 20_000L),
    )

    /** Estado en vivo de la jornada. */
    val estado: StateFlow<EstadoEnVivo> = seguimiento.estado

    init {
        // Starts tracking before the 5-second reevaluation loop below first runs.
        seguimiento.iniciar()
        // reevalúa el seguimiento cada 5 s mientras viva el ViewModel
        viewModelScope.launch { while (isActive) { delay(5_000); seguimiento.reevaluar() } }
    }

    /** Acción desde la pantalla: mandar un aviso. */
    fun avisar(tipo: TipoAviso) {
        // Sending runs in viewModelScope, so a send still pending is cancelled when the ViewModel
        // is cleared.
        viewModelScope.launch { seguimiento.enviarAviso(tipo) }
    }
}
