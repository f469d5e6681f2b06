package es.valdelix.radio.ejemplo

import es.valdelix.domain.Armada
import es.valdelix.domain.Coordenada
import es.valdelix.domain.IdUnidad
import es.valdelix.domain.Jornada
import es.valdelix.domain.METROS_POR_GRADO
import es.valdelix.domain.Puesto
import es.valdelix.domain.Suelta
import es.valdelix.domain.TipoUnidad
import es.valdelix.domain.Unidad
import es.valdelix.domain.radianes
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Mancha de ejemplo: tres armadas y dos sueltas repartidas por una mancha sintética,
 * seis rastros (uno por perro) y las unidades que los emiten. Todo se deriva de
 * coordenadas enteras fijas y es determinista.
 */
object MonteriaDeEjemplo {

    private const val LAT0 = 38.2
    private const val LON0 = -4.3
    private const val METROS_POR_UNIDAD = 4.0

    val jornada: Jornada

    /** Rastro GPS completo de cada perro. */
    val rastros: Map<IdUnidad, List<Coordenada>>

    /** Unidades que emiten en la simulación: 1 receptor, los puestos y 6 perros. */
    val unidades: List<Unidad>

    init {
        val armadas = listOf(
            armada("Armada del Collado", desde = 110 to 150, hasta = 420 to 88,
                cuantos = 7, primero = 1, curva = -26),
            armada("Armada de la Cumbre", desde = 480 to 96, hasta = 820 to 190,
                cuantos = 7, primero = 8, curva = -22),
            armada("Armada del Arroyo", desde = 830 to 270, hasta = 610 to 530,
                cuantos = 6, primero = 15, curva = 30),
        )
        val sueltas = listOf(
            Suelta("Rehala 1", aCoordenada(330.0, 420.0)),
            Suelta("Rehala 2", aCoordenada(610.0, 380.0)),
        )
        jornada = Jornada(
            id = "ejemplo",
            nombre = "Mancha de ejemplo",
            armadas = armadas,
            sueltas = sueltas
        )

        // Cada perro arranca en su rehala.
        rastros = listOf(
            listOf(330 to 420, 280 to 280, 330 to 190),
            listOf(330 to 420, 450 to 330, 520 to 240),
            listOf(330 to 420, 240 to 420, 220 to 360),
            listOf(610 to 380, 690 to 280, 660 to 200),
            listOf(610 to 380, 540 to 300, 580 to 260),
            listOf(610 to 380, 760 to 460, 820 to 520, 880 to 585),
        ).mapIndexed { i, puntos ->
            IdUnidad(101 + i) to puntos.map { (x, y) -> aCoordenada(x.toDouble(), y.toDouble()) }
        }.toMap()

        val nombresPerros = listOf("Lucero", "Canela", "Trufa", "Duque", "Perla", "Tizón")
        val receptor = Unidad(IdUnidad(0), TipoUnidad.RECEPTOR, "RECEPTOR")
        val puestos = jornada.puestos.map { puesto ->
            Unidad(
                id = IdUnidad(puesto.numero),
                tipo = TipoUnidad.PUESTO,
                etiqueta = "PUESTO " + puesto.numero.toString().padStart(2, '0'),
                puestoAsignado = puesto.numero
            )
        }
        // Dog i gets id 101 + i, matching the key of the i-th rastro, so these names must stay in
        // the same order as the rastros.
        val perros = nombresPerros.mapIndexed { i, nombre ->
            Unidad(IdUnidad(101 + i), TipoUnidad.PERRO, nombre)
        }
        unidades = listOf(receptor) + puestos + perros
    }

    /** Convierte coordenadas de mancha (X a la derecha, Y hacia el sur) a WGS84. */
    fun aCoordenada(x: Double, y: Double): Coordenada {
        // A degree of longitude shrinks with cos(latitude). At 38.2° it spans about 111,320 ×
        // 0.786 ≈ 87,500 m.
        val metrosLon = METROS_POR_GRADO * cos(radianes(LAT0))
        // Latitude is subtracted because mancha Y grows southward. Example: y = 100 gives 400 m,
        // about 0.0036° south of LAT0.
        return Coordenada(
            lat = LAT0 - y * METROS_POR_UNIDAD / METROS_POR_GRADO,
            lon = LON0 + x * METROS_POR_UNIDAD / metrosLon
        )
    }

    private fun armada(
        nombre: String,
        desde: Pair<Int, Int>,
        hasta: Pair<Int, Int>,
        cuantos: Int,
        primero: Int,
        curva: Int,
    ): Armada {
        val puestos = (0 until cuantos).map { i ->
            val t = if (cuantos == 1) 0.0 else i.toDouble() / (cuantos - 1)
            val x = (desde.first + (hasta.first - desde.first) * t).roundToInt()
            // sin(πt) is 0 at both ends, so the first and last puestos land exactly on desde and
            // hasta. The bow peaks at curva units mid-line, and a negative curva bends it north.
            val y = (desde.second + (hasta.second - desde.second) * t +
                curva * sin(Math.PI * t)).roundToInt()   // arqueo de la línea de puestos
            // Puesto numbers run on from primero: 1–7, 8–14 and 15–20. They double as unit ids, so
            // they must stay clear of 0 and of 101 and up.
            Puesto(primero + i, aCoordenada(x.toDouble(), y.toDouble()))
        }
        return Armada(nombre, puestos)
    }
}
