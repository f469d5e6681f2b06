package es.valdelix.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * El arranque de la app dentro de Robolectric (el teléfono aquí): lanza MainActivity como lo
 * hace Android, con los extras `demo`, `zoom`, `estilo` y `mancha` si se dan, deja correr el hilo
 * principal `segundos` segundos, guarda una captura PNG de la ventana en `captura` e imprime
 * los textos de la pantalla. No es una prueba: la orden de pruebas lo deja fuera.
 *
 *   mvn -q test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false -Ddemo=true -Dsegundos=6
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class Arranque {

    @get:Rule
    val regla = createEmptyComposeRule()

    @Test
    fun arrancar() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("demo")?.let { intent.putExtra("demo", it.toBoolean()) }
        System.getProperty("zoom")?.let { intent.putExtra("zoom", it.toFloat()) }
        System.getProperty("estilo")?.let { intent.putExtra("estilo", it) }
        System.getProperty("mancha")?.let { intent.putExtra("mancha", it) }
        val escenario = ActivityScenario.launch<MainActivity>(intent)
        repeat(System.getProperty("segundos", "5").toInt() * 10) {
            regla.mainClock.advanceTimeBy(100)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
        regla.waitForIdle()
        val destino = File(System.getProperty("captura", "target/captura.png")).absoluteFile
        escenario.onActivity { actividad ->
            val vista = actividad.window.decorView
            val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
            vista.draw(Canvas(imagen))
            destino.parentFile?.mkdirs()
            destino.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Captura: $destino")
        println("Textos en pantalla:")
        textos(regla.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }

    private fun textos(nodo: SemanticsNode): List<String> =
        (nodo.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            nodo.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }) +
            nodo.children.flatMap { textos(it) }
}
