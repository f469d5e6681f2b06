package es.valdelix.radio

import es.valdelix.domain.EventoUnidad
import es.valdelix.domain.IdUnidad
import es.valdelix.domain.PosicionUnidad
import es.valdelix.domain.TipoAviso
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * El enlace con el receptor de radio: emite en vivo posiciones y eventos de unidad, y
 * atiende peticiones que vuelven cada una con su [ResultadoEnvio].
 */
interface RadioLink {
    /**
     * A StateFlow always holds a value, so a new collector gets the current link state at once,
     * without waiting for a change.
     */
    val estado: StateFlow<EstadoEnlace>

    /** Posiciones que llegan por el aire. */
    val posiciones: Flow<PosicionUnidad>

    /** Eventos discretos de unidad, como los acuses de aviso. */
    val eventos: Flow<EventoUnidad>

    suspend fun conectar()

    suspend fun desconectar()

    /** Envía un aviso del tipo [tipo] a los puestos. */
    suspend fun enviarAviso(tipo: TipoAviso): ResultadoEnvio

    /** Pide un sonido a la unidad [unidad]. */
    suspend fun pedirSonido(unidad: IdUnidad): ResultadoEnvio
}
