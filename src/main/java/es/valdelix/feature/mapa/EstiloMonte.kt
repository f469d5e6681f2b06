package es.valdelix.feature.mapa

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.offline.OfflineManager

/**
 * Estilo de mapa local "Monte". Construye el MapLibre Style JSON en tiempo de ejecución a
 * partir de los MBTiles que describe `manifest.json` en la carpeta del mapa.
 */
object EstiloMonte {

    private const val REGULAR = "OpenSansRegular"
    private const val BOLD    = "OpenSansBold"
    private const val ITALIC  = "OpenSansItalic"
    private const val GLIFOS_BASE = "https://mapas.example/glifos"

    // Etiqueta con la que se guardan los glifos en la caché offline.
    private const val ETAG_GLIFOS = "glifos-v1"

    /**
     * Copia los glifos .pbf de los assets (3 fuentes × 2 rangos) a la caché offline de
     * MapLibre bajo su URL, para que el estilo los encuentre sin red. Devuelve la plantilla
     * de URL de glifos que usa el estilo.
     */
    fun prepararGlifos(contexto: Context): String {
        // The cache key is the full URL, so it must match the template returned at the end
        // exactly. The font names must also match the "text-font" entries, or the style will
        // request glyphs that are not cached.
        val gestor = OfflineManager.getInstance(contexto)
        val ahora = System.currentTimeMillis() / 1000
        for (fuente in listOf(REGULAR, BOLD, ITALIC)) {
            // Only these two ranges are cached. Characters above 511 have no glyphs here and will
            // need the network.
            for (rango in listOf("0-255", "256-511")) {
                val bytes = contexto.assets.open("glyphs/$fuente/$rango.pbf")
                    .use { it.readBytes() }
                gestor.putResourceWithUrl(
                    "$GLIFOS_BASE/$fuente/$rango.pbf",
                    bytes,
                    ahora,
                    ahora + 10 * 365 * 24 * 3600L,   // 10 años: no caducan
                    ETAG_GLIFOS,
                    false
                )
            }
        }
        // MapLibre fills in {fontstack} and {range}. It yields the same URLs as those stored above
        // only for these font names and ranges.
        return "$GLIFOS_BASE/{fontstack}/{range}.pbf"
    }

    /** ¿Están en la carpeta del mapa el manifest y `g13.mbtiles`? */
    fun disponible(carpeta: File): Boolean =
        File(carpeta, "manifest.json").isFile && File(carpeta, "g13.mbtiles").isFile

    /**
     * Construye el MapLibre Style JSON. [modoSol] multiplica los grosores por 1,35. Además
     * guarda una copia en `estilo_generado.json`; si esa escritura falla, se ignora.
     */
    fun json(carpeta: File, modoSol: Boolean, glifos: String): String {
        // Throws if the manifest is missing or is not valid JSON, and `getJSONObject` throws if
        // "ficheros" is absent. Callers can check `disponible` first.
        val manifest = JSONObject(File(carpeta, "manifest.json").readText())
        val ficheros = manifest.getJSONObject("ficheros")

        // Fuentes (una por fichero presente) y mapa capa → fuente, para enrutar cada capa.
        val fuenteDe = mutableMapOf<String, String>()
        val sources = JSONObject()
        // Files listed in the manifest but absent on disk get no source. Their layers then have no
        // entry in `fuenteDe` and are left out of the style.
        for (nombre in ficheros.keys()) {
            val f = File(carpeta, nombre)
            if (!f.isFile) continue
            val grupo = nombre.removeSuffix(".mbtiles")
            // The "sombra" file is a raster source, so its "capas" list is never read.
            if (grupo == "sombra") {
                sources.put("sombra", JSONObject()
                    .put("type", "raster").put("url", "mbtiles://${f.absolutePath}")
                    .put("tileSize", 256))
                continue
            }
            sources.put(grupo, JSONObject().put("type", "vector").put("url", "mbtiles://${f.absolutePath}"))
            // Throws if a non-"sombra" entry lacks "capas".
            val capas = ficheros.getJSONObject(nombre).getJSONArray("capas")
            // If two files declare the same layer, the one iterated last wins, and key order of a
            // JSONObject is not guaranteed.
            for (i in 0 until capas.length()) fuenteDe[capas.getString(i)] = grupo
        }

        // For example, a road fill of k * 4.0 becomes 5.4 in sun mode.
        val k = if (modoSol) 1.35 else 1.0   // factor de grosor en modo sol

        val layers = JSONArray()
        // Drops layers whose source is not present, so every `add` below can take a null.
        fun add(l: JSONObject?) { if (l != null) layers.put(l) }

        // Fondo.
        add(JSONObject().put("id", "fondo").put("type", "background")
            .put("paint", JSONObject().put("background-color", "#F3F0E4")))

        // 1) Sombra de relieve, con opacidad que se desvanece con el zoom.
        if (sources.has("sombra")) {
            // Opacity reaches 0 at z15 and stays 0 beyond it, so the layer is drawn but invisible
            // at high zoom.
            add(JSONObject().put("id", "sombra").put("type", "raster").put("source", "sombra")
                .put("maxzoom", 24)
                .put("paint", JSONObject()
                    .put("raster-opacity", porZoom(
                        10.0 to (if (modoSol) 0.25 else 0.40),
                        13.0 to (if (modoSol) 0.12 else 0.20),
                        15.0 to 0.0))
                    .put("raster-fade-duration", 0)))
        }

        // 2) Rellenos de superficie.
        add(fill("cubierta_vegetal_pol", fuenteDe, "#D5E2C0",
            porZoom(10.0 to 0.9, 12.0 to 0.5, 15.0 to 0.0)))
        add(fill("zona_verde_pol", fuenteDe, "#CFE3B8", 1.0))
        add(fill("zona_industrial_pol", fuenteDe, "#DAD6D0", 1.0))
        add(fill("lamina_agua_pol", fuenteDe, "#8FC1EA", 1.0))
        add(fill("hidrografia_pol", fuenteDe, "#8FC1EA", 1.0))
        add(fill("edificio_pol", fuenteDe, "#5B5B5B", 1.0))
        add(fill("construccion_pol", fuenteDe, "#7A7A7A", 0.8))

        // 3) Líneas base: curvas de nivel (las normales solo desde z13.4), agua y trazados punteados.
        add(line("altimetria_lin", fuenteDe, "#C4976A", ancho(k, 13.0 to 0.4, 16.0 to 0.9), minzoom = 13.4))
        add(line("altimetria_lin_maestra", fuenteDe, "#8C5A2B", ancho(k, 12.0 to 0.7, 16.0 to 1.6)))
        add(line("hidrografia_lin", fuenteDe, "#1F6FB2", ancho(k, 9.0 to 0.3, 12.0 to 0.8, 16.0 to 2.0)))
        add(line("conduccion_lin", fuenteDe, "#777777", k * 0.8, listOf(1.0, 2.0)))
        add(line("construccion_lin", fuenteDe, "#444444", k * 1.0, listOf(3.0, 2.0)))
        add(line("ferrocarril_lin", fuenteDe, "#222222", k * 1.6, listOf(4.0, 3.0)))

        // 4) Rutas y sendas: borde blanco y encima la línea discontinua de color.
        add(line("ruta_lin", fuenteDe, "#FFFFFF", ancho(k, 12.0 to 3.0, 16.0 to 5.0), id = "ruta_borde"))
        add(line("ruta_lin", fuenteDe, "#1E8449", ancho(k, 12.0 to 1.6, 16.0 to 3.0), listOf(3.0, 1.5)))
        add(line("senda_lin", fuenteDe, "#FFFFFF", ancho(k, 12.0 to 2.6, 16.0 to 4.6), id = "senda_borde"))
        add(line("senda_lin", fuenteDe, "#8B1A1A", ancho(k, 12.0 to 1.3, 16.0 to 2.6), listOf(2.5, 1.5)))

        // 5) Vías: cada categoría con una pasada de borde y otra de relleno encima.
        add(line("via_servicio_lin", fuenteDe, "#FFFFFF", ancho(k, 12.0 to 3.0, 16.0 to 5.0), id = "via_servicio_borde"))
        add(line("via_servicio_lin", fuenteDe, "#555555", ancho(k, 12.0 to 1.6, 16.0 to 3.0)))
        add(line("camino_lin", fuenteDe, "#FFFFFF", ancho(k, 11.0 to 2.4, 13.0 to 3.4, 16.0 to 6.0), id = "camino_borde"))
        add(line("camino_lin", fuenteDe, "#111111", ancho(k, 11.0 to 1.1, 13.0 to 1.8, 16.0 to 3.4)))
        add(line("via_urbana_lin", fuenteDe, "#555555", k * 1.6))
        // `color2` replaces the white passed here, so this border is drawn in #333333.
        add(line("carretera_otros_lin", fuenteDe, "#FFFFFF", k * 4.0, id = "carretera_otros_borde", color2 = "#333333"))
        add(line("carretera_otros_lin", fuenteDe, "#F2C94C", k * 2.6))
        add(line("carretera_autonomica_3er_nivel_lin", fuenteDe, "#333333", k * 4.4, id = "ca3_borde"))
        add(line("carretera_autonomica_3er_nivel_lin", fuenteDe, "#F2C94C", k * 3.0))
        add(line("carretera_autonomica_2do_nivel_lin", fuenteDe, "#333333", k * 4.8, id = "ca2_borde"))
        add(line("carretera_autonomica_2do_nivel_lin", fuenteDe, "#F2994A", k * 3.4))
        add(line("carretera_autonomica_1er_nivel_lin", fuenteDe, "#333333", k * 5.2, id = "ca1_borde"))
        add(line("carretera_autonomica_1er_nivel_lin", fuenteDe, "#EB5757", k * 3.8))
        add(line("carretera_general_lin", fuenteDe, "#333333", k * 5.6, id = "cg_borde"))
        add(line("carretera_general_lin", fuenteDe, "#E03C31", k * 4.2))
        add(line("autovia_lin", fuenteDe, "#333333", k * 6.0, id = "autovia_borde"))
        add(line("autovia_lin", fuenteDe, "#2D6CDF", k * 4.6))
        add(line("autopista_lin", fuenteDe, "#333333", k * 6.0, id = "autopista_borde"))
        add(line("autopista_lin", fuenteDe, "#2D6CDF", k * 4.6))

        // 5b) Límites administrativos y espacios naturales protegidos, discontinuos.
        add(line("linea_limite_lin", fuenteDe, "#8E44AD", k * 1.2, listOf(6.0, 3.0)))
        add(line("espacio_natural_protegido_line", fuenteDe, "#27AE60", k * 1.6, listOf(5.0, 3.0)))

        // 6) Textos a lo largo de líneas.
        add(symbolLinea("altimetria_lin_maestra", fuenteDe, "altitud", "#6E4418", k * 10.0, "cota_maestra"))
        add(symbolLinea("hidrografia_lin", fuenteDe, "nombre", "#1F6FB2", k * 11.0, "nombre_arroyo", italic = true))
        add(symbolLinea("camino_lin", fuenteDe, "nombre", "#111111", k * 11.5, "nombre_camino"))
        add(symbolLinea("senda_lin", fuenteDe, "nombre", "#8B1A1A", k * 10.5, "nombre_senda", italic = true))
        add(symbolLinea("nombre_toponimo_lin", fuenteDe, "nombre", "#333333", k * 12.0, "toponimo_lin"))

        // 7) Textos en puntos.
        add(symbolPunto("altimetria_pto", fuenteDe, "altitud", "#3A2A14", k * 10.0, bold = false, circulo = true))
        add(symbolPunto("puerto_pto", fuenteDe, "nombre", "#3A2A14", k * 11.0, bold = true))
        add(symbolPunto("servicio_instalacion_pto", fuenteDe, "nombre", "#222222", k * 11.0, bold = false))
        add(symbolPunto("construccion_pol_pto", fuenteDe, "clase", "#444444", k * 9.5, bold = false))
        add(symbolPunto("nombre_hidrografia_pto", fuenteDe, "nombre", "#1F6FB2", k * 12.0, bold = false, italic = true))
        add(symbolPunto("nombre_orografia_pto", fuenteDe, "nombre", "#5B3A14", k * 12.5, bold = true))
        add(symbolPunto("espacio_natural_protegido_pto", fuenteDe, "nombre", "#1E8449", k * 12.0, bold = true))
        add(symbolPunto("nombre_poblacion_construccion_pto", fuenteDe, "nombre", "#111111", k * 14.0, bold = true))

        // A failed copy write is swallowed by `runCatching`, and the returned JSON is unaffected.
        return JSONObject()
            .put("version", 8).put("name", "Estilo Sierra")
            .put("glyphs", glifos).put("sources", sources).put("layers", layers)
            .toString().also { runCatching { File(carpeta, "estilo_generado.json").writeText(it) } }
    }

    // Expresión de interpolación lineal por zoom a partir de pares (zoom, valor).
    private fun porZoom(vararg paradas: Pair<Double, Double>): JSONArray {
        // Builds ["interpolate", ["linear"], ["zoom"], z1, v1, z2, v2, …]. MapLibre requires the
        // zoom stops in ascending order, and every caller passes them that way.
        val e = JSONArray().put("interpolate").put(JSONArray().put("linear")).put(JSONArray().put("zoom"))
        for ((z, v) in paradas) e.put(z).put(v)
        return e
    }

    // Capa base; null si ninguna fuente trae esa capa.
    private fun base(id: String, capa: String, fuenteDe: Map<String, String>, tipo: String): JSONObject? {
        // Returns null when no present file declares `capa`.
        val fuente = fuenteDe[capa] ?: return null
        return JSONObject().put("id", id).put("type", tipo).put("source", fuente).put("source-layer", capa)
    }

    private fun fill(capa: String, fuenteDe: Map<String, String>, color: String,
                     opacidad: Any): JSONObject? = base(capa, capa, fuenteDe, "fill")
        ?.put("paint", JSONObject().put("fill-color", color).put("fill-opacity", opacidad).put("fill-antialias", false))

    // Grosor por zoom, multiplicado por k en cada parada.
    private fun ancho(k: Double, vararg paradas: Pair<Double, Double>): JSONArray {
        // Only values are scaled, not zooms. With k = 1.35, the stop 12.0 to 3.0 becomes 12.0 to
        // 4.05.
        val escaladas = paradas.map { (z, v) -> z to (v * k) }
        return porZoom(*escaladas.toTypedArray())
    }

    // Línea; color2, si se da, sustituye a color.
    private fun line(capa: String, fuenteDe: Map<String, String>, color: String, ancho: Any,
                     dash: List<Double>? = null, id: String = capa,
                     color2: String? = null, minzoom: Double? = null): JSONObject? {
        // A plain number gives a constant width, while a JSONArray gives a zoom expression.
        val paint = JSONObject().put("line-color", color2 ?: color).put("line-width", ancho)
        if (dash != null) paint.put("line-dasharray", JSONArray(dash))
        val l = base(id, capa, fuenteDe, "line")
            ?.put("layout", JSONObject().put("line-cap", "round").put("line-join", "round"))
            ?.put("paint", paint)
        // Set only when the layer exists, since `l` may be null.
        if (minzoom != null) l?.put("minzoom", minzoom)
        return l
    }

    // Texto colocado a lo largo de una línea.
    private fun symbolLinea(capa: String, fuenteDe: Map<String, String>, campo: String,
                            color: String, tam: Double, id: String,
                            italic: Boolean = false): JSONObject? = (base(id, capa, fuenteDe, "symbol")
        ?.put("layout", (JSONObject()
            .put("symbol-placement", "line")
            .put("text-field", JSONArray().put("to-string").put(JSONArray().put("get").put(campo)))
            .put("text-font", JSONArray().put(if (italic) ITALIC else REGULAR))
            .put("text-size", tam).put("text-max-angle", 45).put("symbol-spacing", 300)
            .put("text-rotation-alignment", "map"))))?.put("paint", halo(color))

    // Texto en un punto; con circulo, anclado a la izquierda y algo desplazado.
    private fun symbolPunto(capa: String, fuenteDe: Map<String, String>, campo: String,
                            color: String, tam: Double, bold: Boolean, italic: Boolean = false,
                            circulo: Boolean = false): JSONObject? {
        // `bold` wins over `italic` when both are true.
        val layout = JSONObject()
            .put("text-field", JSONArray().put("to-string").put(JSONArray().put("get").put(campo)))
            .put("text-font", JSONArray().put(if (bold) BOLD else if (italic) ITALIC else REGULAR))
            .put("text-size", tam).put("text-anchor", if (circulo) "left" else "center")
            .put("text-offset", JSONArray().put(if (circulo) 0.4 else 0.0).put(0.0))
            .put("text-optional", true)
        // The id is the source-layer name, so only one point-label layer can exist per `capa`. A
        // line layer with the same `capa` would clash unless one of them was given another id.
        return base(capa, capa, fuenteDe, "symbol")?.put("layout", layout)?.put("paint", halo(color))
    }

    // Color de texto con halo blanco fino.
    private fun halo(color: String): JSONObject = JSONObject()
        .put("text-color", color).put("text-halo-color", "#FFFFFF")
        .put("text-halo-width", 1.6).put("text-halo-blur", 0.4)

}
