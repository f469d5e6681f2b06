package es.valdelix.radio

import es.valdelix.domain.Coordenada
import es.valdelix.domain.EventoUnidad
import es.valdelix.domain.IdUnidad
import es.valdelix.domain.Jornada
import es.valdelix.domain.METROS_POR_GRADO
import es.valdelix.domain.PosicionUnidad
import es.valdelix.domain.TipoAviso
import es.valdelix.domain.TipoUnidad
import es.valdelix.domain.Unidad
import es.valdelix.domain.radianes
import es.valdelix.domain.relojDelSistemaMs
import kotlin.math.cos
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Link falso, sin radio detrás: al conectar pasa por CONECTANDO a CONECTADO y emite,
 * cada [intervaloMs], la posición con batería y señal de cada puesto y la baliza de
 * cada perro recorriendo su rastro.
 *
 * El puesto [puestoQueSeMueve] se desplaza a partir de la quinta ronda; el puesto
 * [puestoQueSeCalla] deja de emitir desde la tercera ronda y no acusa los avisos.
 *
 * El rastro de cada perro llega por quien llama ([rastros]). Azar con semilla: la
 * demo es la misma cada vez.
 */
class FakeLink(
    private val jornada: Jornada,
    private val unidades: List<Unidad>,
    private val rastros: Map<IdUnidad, List<Coordenada>>,
    private val scope: CoroutineScope,
    private val ahoraMs: () -> Long = ::relojDelSistemaMs,
    private val intervaloMs: Long = 2_000,
    private val puestoQueSeMueve: Int? = 12,
    private val puestoQueSeCalla: Int? = 18,
    semilla: Int = 7,
) : RadioLink {
    private val azar = Random(semilla)
    private val _estado = MutableStateFlow(EstadoEnlace.DESCONECTADO)
    override val estado: StateFlow<EstadoEnlace> = _estado.asStateFlow()
    /**
     * With no replay, positions emitted while nobody collects are lost. With collectors, emit
     * suspends only once 256 are pending.
     */
    private val _posiciones = MutableSharedFlow<PosicionUnidad>(extraBufferCapacity = 256)
    override val posiciones: Flow<PosicionUnidad> = _posiciones.asSharedFlow()
    private val _eventos = MutableSharedFlow<EventoUnidad>(extraBufferCapacity = 64)
    override val eventos: Flow<EventoUnidad> = _eventos.asSharedFlow()

    private var trabajo: Job? = null

    override suspend fun conectar() {
        // A call while the loop is running returns at once, keeping a single loop.
        if (trabajo?.isActive == true) return
        _estado.value = EstadoEnlace.CONECTANDO
        trabajo = scope.launch {
            // Breve espera simulada antes de dar el enlace por conectado.
            delay(300)
            _estado.value = EstadoEnlace.CONECTADO
            var ronda = 0
            while (isActive) {
                emitirRonda(ronda++)
                delay(intervaloMs)
            }
        }
    }

    override suspend fun desconectar() {
        trabajo?.cancel()
        trabajo = null
        _estado.value = EstadoEnlace.DESCONECTADO
    }

    override suspend fun enviarAviso(tipo: TipoAviso): ResultadoEnvio {
        if (_estado.value != EstadoEnlace.CONECTADO) return ResultadoEnvio.Fallo("Sin receptor conectado")
        // Acuse diferido de cada puesto, salvo del que se calla.
        scope.launch {
            // When puestoQueSeCalla is null, PUESTO units with no assigned puesto are also left
            // out, since null equals null.
            unidades.filter { it.tipo == TipoUnidad.PUESTO && it.puestoAsignado != puestoQueSeCalla }
                .forEach { uni ->
                    delay(120)
                    _eventos.emit(EventoUnidad.AcuseAviso(unidad = uni.id, aviso = tipo))
                }
        }
        return ResultadoEnvio.Enviado
    }

    override suspend fun pedirSonido(unidad: IdUnidad): ResultadoEnvio =
        if (_estado.value == EstadoEnlace.CONECTADO) ResultadoEnvio.Enviado
        else ResultadoEnvio.Fallo("Sin receptor conectado")

    private suspend fun emitirRonda(ronda: Int) {
        val ahora = ahoraMs()
        unidades.forEach { uni ->
            val coordenada = when (uni.tipo) {
                TipoUnidad.PUESTO -> posicionDePuesto(uni, ronda)
                TipoUnidad.PERRO -> posicionDePerro(uni, ronda)
                else -> null
            } ?: return@forEach
            _posiciones.emit(
                PosicionUnidad(
                    unidad = uni.id,
                    coordenada = coordenada,
                    instanteMs = ahora,
                    bateriaPct = (100 - ronda / 3 - uni.id.valor % 7).coerceIn(5, 100),
                    rssiDbm = -70 - azar.nextInt(40),
                ),
            )
        }
    }

    /** Posición del puesto asignado con algo de ruido; aplica el puesto que se calla y el que se mueve. */
    private fun posicionDePuesto(uni: Unidad, ronda: Int): Coordenada? {
        val numero = uni.puestoAsignado ?: return null
        val puesto = jornada.puesto(numero) ?: return null

        // Returns before drawing noise, so from round 3 on the random sequence seen by the
        // following units shifts.
        if (numero == puestoQueSeCalla && ronda >= 3) return null

        var c = desplazar(
            puesto.posicion,
            norteMetros = azar.nextDouble(-6.0, 6.0),
            esteMetros = azar.nextDouble(-6.0, 6.0),
        )
        // The offset is recomputed from the puesto each round, not accumulated. Round 5 is 15 m
        // south and 10 m east; from round 16 on it is capped at 180 m and 120 m.
        if (numero == puestoQueSeMueve && ronda >= 5) {
            c = desplazar(
                c,
                norteMetros = (ronda - 4).coerceAtMost(12) * -15.0,
                esteMetros = (ronda - 4).coerceAtMost(12) * 10.0,
            )
        }
        return c
    }

    /** Un perro con rastro de al menos dos puntos, interpolado sobre él con algo de ruido. */
    private fun posicionDePerro(uni: Unidad, ronda: Int): Coordenada? {
        val rastro = rastros[uni.id]?.takeIf { it.size >= 2 } ?: return null
        // Recorre el rastro entero en 40 rondas y se queda en el último tramo.
        val progreso = (ronda / 40.0).coerceAtMost(1.0) * (rastro.size - 1)
        // Caps the index so that progreso = size − 1 uses the last tramo with t = 1 instead of
        // reading past the end. For example, 5 points at round 20 give progreso 2.0, tramo 2 and t
        // 0.
        val tramo = progreso.toInt().coerceAtMost(rastro.size - 2)
        val t = progreso - tramo
        val a = rastro[tramo]; val b = rastro[tramo + 1]
        return desplazar(
            Coordenada(a.lat + (b.lat - a.lat) * t, a.lon + (b.lon - a.lon) * t),
            norteMetros = azar.nextDouble(-12.0, 12.0),
            esteMetros = azar.nextDouble(-12.0, 12.0),
        )
    }

    private fun desplazar(c: Coordenada, norteMetros: Double, esteMetros: Double): Coordenada {
        // One degree of latitude is taken as 111 320 m, so 6 m north adds about 0.0000539 degrees.
        val lat = c.lat + norteMetros / METROS_POR_GRADO
        val lon = c.lon + esteMetros / (cos(radianes(c.lat)) * METROS_POR_GRADO)
        return Coordenada(lat, lon)
    }
}
