/*
 * Offline map tests. They cover downloading a named area by tiles and installing a served "mancha"
 * style package. They also check the failure rules of DescargaMancha, the tile count and size
 * estimate, and the style that EstiloMonte builds from the files present. A loopback HttpServer
 * stands in for every remote host. Test-set entries under /m/ come from the ficheros map, and
 * other paths come from the stubs/mancha folder. The server starts when the test instance is built
 * and is stopped after each test.
 */
package es.valdelix.feature.mapa

import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import es.valdelix.avanzar
import es.valdelix.lanzarApp
import es.valdelix.mapa
import es.valdelix.ReglaApp
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapasOfflineTest {

    @get:Rule
    val regla = ReglaApp()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * The folder where the mancha package is installed, under the app's files directory.
     */
    private val carpeta get() = File(app.filesDir, "mapas/mancha")

    /**
     * Servidor de manchas en loopback: bajo `/m/` responde lo que diga [ficheros]; el resto, los
     * ficheros de `stubs/mancha` (el sustituto del servidor de mapas); si no, 404.
     */
    private val ficheros = mutableMapOf<String, String>()
    /**
     * Port 0 lets the system pick a free port, and url and the mancha extra read it back from
     * address.
     */
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val ruta = ex.requestURI.path
            val cuerpo = ficheros[ruta.removePrefix("/m/")]?.toByteArray()
                ?: File("stubs/mancha$ruta").takeIf { it.isFile }?.readBytes()
            // A length of −1 tells HttpServer that no body follows, which is what 404 replies use.
            ex.sendResponseHeaders(if (cuerpo == null) 404 else 200, cuerpo?.size?.toLong() ?: -1)
            cuerpo?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }
    /**
     * The base ends in /m, so DescargaMancha's requests are served from ficheros.
     */
    private val url get() = "http://127.0.0.1:${servidor.address.port}/m"

    /**
     * Builds a manifest that maps each file name to an object whose capas list is ["camino_lin"].
     */
    private fun manifest(vararg nombres: String) = JSONObject()
        .put("ficheros", JSONObject().apply { nombres.forEach { put(it, JSONObject().put("capas", JSONArray(listOf("camino_lin")))) } })
        .toString()

    @After
    fun despues() = servidor.stop(0)

    @Test
    fun unaZonaGuardadaBajaQuedaListaYSeBorra() {
        // The download is queued before the UI starts, so Ajustes shows it while it is still in
        // progress. The Limites order is north, south, east, west.
        GestorMapasOffline.de(app).descargar("Sierra", Limites(40.61, 40.60, -4.03, -4.04), 15)
        regla.lanzarApp()
        regla.onNodeWithText("Ajustes").performClick()
        regla.onNodeWithText("Sierra").assertExists()
        regla.onNodeWithText("Bajando…").assertExists()
        regla.avanzar(3_000)
        regla.onNodeWithText("Lista").assertExists()
        // Ready means every tile counted in the total has been fetched.
        GestorMapasOffline.de(app).mapas.value.single().let { assertEquals(it.teselasTotales, it.teselasHechas) }
        regla.onNodeWithText("Borrar").performScrollTo().performClick()
        regla.onNode(hasText("Borrar") and hasAnyAncestor(isDialog())).performClick()
        regla.avanzar(200)
        regla.onNodeWithText("Todavía no hay ninguna zona guardada.").assertExists()
    }

    @Test
    fun laManchaServidaSeInstalaPonElEstiloMonteYSeBorra() {
        // This URL lies outside /m/, so the package comes from the stubs/mancha/casa files.
        val escenario = regla.lanzarApp(demo = true) { putExtra("mancha", "http://127.0.0.1:${servidor.address.port}/casa") }
        regla.onNodeWithText("Ajustes").performClick()
        regla.onNodeWithText("Descargar la mancha").performScrollTo().performClick()
        // The download is real HTTP, so this waits up to ten seconds of wall time instead of
        // advancing the test clock.
        regla.waitUntil(10_000) { regla.onAllNodesWithText("Instalada", substring = true).fetchSemanticsNodes().isNotEmpty() }
        regla.onNodeWithText("Mapa").performClick()
        regla.avanzar(500)
        val monte = JSONObject(escenario.mapa()!!.style!!.json)
        assertEquals("Estilo Sierra", monte.getString("name"))
        // The installed style has a source named after g13.mbtiles, which proves the map loaded
        // the downloaded package.
        assertTrue(monte.getJSONObject("sources").has("g13"))

        regla.onNodeWithText("Ajustes").performClick()
        regla.onNodeWithText("Borrar la mancha").performScrollTo().performClick()
        regla.onNodeWithText("Descargar la mancha").assertExists()
        // Deleting removes the manifest, and the Ajustes screen offers the download again.
        assertFalse(File(carpeta, "manifest.json").exists())
    }

    @Test
    fun unaDescargaFallidaNoDejaNadaInstalado() {
        val descarga = DescargaMancha(carpeta)
        // With no manifest on the server, the error names the manifest URL.
        runBlocking { descarga.descargar(url) } // sin manifest
        assertEquals("HTTP 404 en $url/manifest.json", descarga.estado.value.error)

        ficheros["manifest.json"] = manifest("g13.mbtiles", "falta.mbtiles")
        ficheros["g13.mbtiles"] = "teselas"
        runBlocking { descarga.descargar(url) }
        // The manifest lists a file the server lacks, so the download fails on it even though
        // g13.mbtiles exists.
        assertEquals("HTTP 404 en $url/falta.mbtiles", descarga.estado.value.error)

        ficheros["manifest.json"] = manifest("../x")
        runBlocking { descarga.descargar(url) }
        // A file name that climbs out of the folder is rejected before anything is written.
        assertEquals("Nombre de fichero no válido: ../x", descarga.estado.value.error)
        assertFalse(descarga.estado.value.instalada)
        // None of the three failures leaves the package installed or a manifest on disk.
        assertFalse(File(carpeta, "manifest.json").exists())
    }

    @Test
    fun teselasYPesoEstimado() {
        // A zoom 7 el rectángulo cruza una columna y una fila: 2 × 2 teselas.
        val limites = Limites(norte = 0.5, sur = -0.5, este = 1.0, oeste = -1.0)
        // At zoom 7 a tile is 360 / 128 = 2.8125° wide. Longitude 0 and the equator are tile
        // edges, so a box that straddles both covers 2 × 2 tiles.
        assertEquals(4L, GestorMapasOffline.teselas(limites, 7))
        // The size estimate is the tile count times 28 000 bytes.
        assertEquals(4L * 28_000, GestorMapasOffline.bytesEstimados(limites, 7))
        // Uno más por cada zoom en que cabe en una sola tesela.
        assertEquals(2L, GestorMapasOffline.teselas(Limites(40.61, 40.60, -4.03, -4.04), 8))
    }

    @Test
    fun estiloMonteSoloConLasFuentesPresentesYMasGruesoConSol() {
        carpeta.mkdirs()
        // The manifest lists three files but only two are written. falta.mbtiles is the absent
        // one, and sombra.mbtiles has no capas.
        File(carpeta, "manifest.json").writeText(
            JSONObject().put("ficheros", JSONObject()
                .put("g13.mbtiles", JSONObject().put("capas", JSONArray(listOf("camino_lin"))))
                .put("sombra.mbtiles", JSONObject())
                .put("falta.mbtiles", JSONObject().put("capas", JSONArray(listOf("senda_lin"))))).toString(),
        )
        File(carpeta, "g13.mbtiles").writeText("x")
        File(carpeta, "sombra.mbtiles").writeText("x")

        fun capas(sol: Boolean) = JSONObject(EstiloMonte.json(carpeta, sol, "glifos")).let { e ->
            assertEquals(setOf("g13", "sombra"), e.getJSONObject("sources").keys().asSequence().toSet())
            assertEquals("raster", e.getJSONObject("sources").getJSONObject("sombra").getString("type"))
            val l = e.getJSONArray("layers")
            (0 until l.length()).associate { l.getJSONObject(it).getString("id") to l.getJSONObject(it) }
        }
        val normal = capas(false)
        assertEquals(setOf("fondo", "sombra", "camino_borde", "camino_lin", "nombre_camino"), normal.keys)
        // Reads the fifth element of camino_lin's line-width array. With sol set it is scaled by
        // 1.35.
        val ancho = { c: Map<String, JSONObject> -> c.getValue("camino_lin").getJSONObject("paint").getJSONArray("line-width").getDouble(4) }
        assertEquals(1.1 * 1.35, ancho(capas(true)), 1e-9)
        assertEquals(1.1, ancho(normal), 1e-9)
    }
}
