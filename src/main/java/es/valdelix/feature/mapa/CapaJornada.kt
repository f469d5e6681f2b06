package es.valdelix.feature.mapa

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import es.valdelix.data.EstadoEnVivo
import es.valdelix.domain.EstadoPuesto
import es.valdelix.domain.TipoUnidad

/** Tinta oscura de rótulos y líneas. */
private val Tinta = Color(0xFF1B1F1C)
private val Monte = Color(0xFF2B5234)
private val Perro = Color(0xFF1B3A4A)

/**
 * Color del estado de los puestos: verde en su sitio, naranja fuera de sitio,
 * rojo sin señal y gris sin datos.
 */
val EstadoPuesto.color: Color
    get() = when (this) {
        EstadoPuesto.EN_SU_SITIO -> Color(0xFF2B8A3E)
        EstadoPuesto.FUERA_DE_SITIO -> Color(0xFFE0590D)
        EstadoPuesto.SIN_SENAL -> Color(0xFFC62828)
        EstadoPuesto.SIN_DATOS -> Color(0xFF8A8F8A)
    }

/**
 * Capa de la jornada sobre el mapa.
 *
 * - Armadas como líneas discontinuas entre sus puestos consecutivos.
 * - Sueltas como aros con su etiqueta R1..Rn.
 * - Perros en la última posición de su unidad, con su etiqueta.
 * - Puestos como aros coloreados por su estado, con su número centrado. Si un
 *   puesto está fuera de sitio, una línea lo une con la última posición de la
 *   unidad del puesto.
 *
 * Las unidades sin posición se omiten sin error. Si [proyector] no devuelve
 * proyector para el tamaño del lienzo, no se dibuja nada.
 */
@Composable
fun CapaJornada(
    estado: EstadoEnVivo,
    modifier: Modifier = Modifier,
    /** Sobre el fondo de mapa, las armadas y las sueltas llevan un halo claro
     *  y los rótulos de los perros una placa; sobre el plano claro no se
     *  añade nada. */
    sobreMapa: Boolean,
    proyector: (Size) -> Proyector?,
) {
    // The measurer is created here because rememberTextMeasurer is composable and cannot be called
    // inside the draw block. The same instance serves every redraw.
    val medidor = rememberTextMeasurer()
    Canvas(modifier = modifier) {
        // The projector depends on the canvas size, so it is requested again on every draw. A null
        // result leaves the whole layer empty.
        val p = proyector(size) ?: return@Canvas
        dibujarArmadas(estado, p, sobreMapa)
        dibujarSueltas(estado, p, medidor, sobreMapa)
        dibujarPerros(estado, p, medidor, sobreMapa)
        dibujarPuestos(estado, p, medidor) // al final, para quedar encima
    }
}

private fun DrawScope.dibujarArmadas(
    estado: EstadoEnVivo,
    p: Proyector,
    sobreMapa: Boolean,
) {
    // A 10 dp dash and a 6 dp gap. It is built once per draw and shared by every segment.
    val discontinua = PathEffect.dashPathEffect(
        intervals = floatArrayOf(10.dp.toPx(), 6.dp.toPx()),
        phase = 0f,
    )
    // zipWithNext gives n−1 segments for n posts. An armada with zero or one post draws nothing,
    // and the last post is never joined back to the first.
    estado.jornada.armadas.forEach { armada ->
        armada.puestos.zipWithNext().forEach { (puesto, siguiente) ->
            val desde = p.aPantalla(puesto.posicion)
            val hasta = p.aPantalla(siguiente.posicion)
            if (sobreMapa) {
                // Halo claro bajo la línea: sin él, sobre las curvas de nivel
                // reales la discontinua se confunde con el terreno.
                drawLine(
                    color = Color(0xCCFFFFFF),
                    start = desde,
                    end = hasta,
                    strokeWidth = 5.dp.toPx(),
                )
                // Drawn over the 5 dp halo, this 2.5 dp line leaves 1.25 dp of halo visible on
                // each side.
                drawLine(
                    color = Tinta,
                    start = desde,
                    end = hasta,
                    strokeWidth = 2.5.dp.toPx(),
                    pathEffect = discontinua,
                )
            } else {
                drawLine(
                    color = Color(0xFF7C867C),
                    start = desde,
                    end = hasta,
                    strokeWidth = 2.dp.toPx(),
                    pathEffect = discontinua,
                )
            }
        }
    }
}

private fun DrawScope.dibujarSueltas(
    estado: EstadoEnVivo,
    p: Proyector,
    medidor: TextMeasurer,
    sobreMapa: Boolean,
) {
    // Labels follow list order, so reordering sueltas renumbers them.
    estado.jornada.sueltas.forEachIndexed { i, suelta ->
        val centro = p.aPantalla(suelta.posicion)
        if (sobreMapa) {
            // Fondo claro bajo el aro: en un valle denso las rayas del relieve
            // atraviesan el círculo y lo vuelven ilegible.
            drawCircle(color = Color(0xCCFFFFFF), radius = 13.dp.toPx(), center = centro)
        }
        // The stroke is centred on the 13 dp radius, so its inner half lies over the light disc.
        drawCircle(color = Monte, radius = 13.dp.toPx(), center = centro, style = Stroke(2.5.dp.toPx()))
        // Etiqueta por su posición en la lista (R1..Rn).
        etiqueta(medidor, "R${i + 1}", centro, Monte)
    }
}

private fun DrawScope.dibujarPerros(
    estado: EstadoEnVivo,
    p: Proyector,
    medidor: TextMeasurer,
    sobreMapa: Boolean,
) {
    // La posición de cada perro es la última rastra de su unidad; el rótulo
    // sobre el punto es la etiqueta de la unidad.
    estado.unidades.filter { it.tipo == TipoUnidad.PERRO }.forEach { u ->
        val ultima = estado.ultimas[u.id] ?: return@forEach // sin rastra aún: no se inventa
        val punto = p.aPantalla(ultima.coordenada)
        // The 6.5 dp white disc under the 5 dp dot leaves a 1.5 dp white rim.
        drawCircle(Color.White, radius = 6.5.dp.toPx(), center = punto)
        drawCircle(Perro, radius = 5.dp.toPx(), center = punto)
        // Raised 15 dp so the label clears the dot. The plate is added only over the map.
        etiqueta(medidor, u.etiqueta, punto + Offset(0f, -15.dp.toPx()), Perro, 11, sobreMapa)
    }
}

private fun DrawScope.dibujarPuestos(
    estado: EstadoEnVivo,
    p: Proyector,
    medidor: TextMeasurer,
) {
    estado.jornada.puestos.forEach { puesto ->
        val centro = p.aPantalla(puesto.posicion)
        // A post with no entry in estadoPuestos is shown as SIN_DATOS.
        val estadoPuesto = estado.estadoPuestos[puesto.numero] ?: EstadoPuesto.SIN_DATOS
        // Si el perro del puesto está fuera, una línea une el puesto con su
        // última rastra. Si aún no hay rastra, no se dibuja: no se conoce
        // posición real.
        if (estadoPuesto == EstadoPuesto.FUERA_DE_SITIO) {
            // This line is drawn before the post's ring, so the white disc and ring drawn
            // afterwards cover its start at the post centre.
            estado.unidadDelPuesto(puesto.numero)?.let { unidad ->
                estado.ultimas[unidad.id]?.let { ultima ->
                    val punto = p.aPantalla(ultima.coordenada)
                    drawLine(
                        color = estadoPuesto.color,
                        start = centro,
                        end = punto,
                        strokeWidth = 2.dp.toPx(),
                    )
                    // The 6 dp white disc under the 4.5 dp dot gives the same 1.5 dp rim as the
                    // dogs' dots.
                    drawCircle(Color.White, radius = 6.dp.toPx(), center = punto)
                    drawCircle(estadoPuesto.color, radius = 4.5.dp.toPx(), center = punto)
                }
            }
        }
        // Aro hueco con el color del estado; fondo blanco por debajo para que
        // el centro tape las líneas y el número se lea nítido.
        drawCircle(Color.White, radius = 12.dp.toPx(), center = centro)
        drawCircle(
            color = estadoPuesto.color,
            radius = 12.dp.toPx(),
            center = centro,
            style = Stroke(3.5.dp.toPx()),
        )
        etiqueta(medidor, puesto.numero.toString(), centro, Tinta, tamano = 12)
    }
}

private fun DrawScope.etiqueta(
    medidor: TextMeasurer,
    texto: String,
    centro: Offset,
    color: Color,
    tamano: Int = 11,
    placa: Boolean = false,
) {
    val estilo = TextStyle(color = color, fontSize = tamano.sp, fontWeight = FontWeight.Bold)
    val resultado = medidor.measure(text = texto, style = estilo)
    // Centres the text on centro. For example, a 20×14 px text at (100, 50) starts at (90, 43).
    val esquina = centro - Offset(resultado.size.width / 2f, resultado.size.height / 2f)
    // Placa clara bajo el rótulo para que se lea sobre el mapa.
    if (placa) {
        // The plate widens by the margin on each side only. Its height equals the text's.
        val margen = 3.dp.toPx()
        drawRoundRect(
            color = Color(0xDDFFFFFF),
            topLeft = esquina - Offset(margen, 0f),
            size = Size(resultado.size.width + 2 * margen, resultado.size.height.toFloat()),
            cornerRadius = CornerRadius(4.dp.toPx()),
        )
    }
    drawText(textLayoutResult = resultado, topLeft = esquina)
}
