package es.valdelix.feature.mapa

/**
 * Estilo base en línea: teselas ráster del MTN del IGN como única fuente, sobre un fondo liso.
 */
internal object EstiloBase {

    const val URI = "asset://estilo_ign.json"

    /** Atribución del IGN incluida en la fuente del estilo. */
    const val ATRIBUCION = "© Instituto Geográfico Nacional"

    /** Endpoint WMTS del IGN (TileMatrixSet GoogleMapsCompatible, matrices z). */
    private const val TESELAS_MTN =
        "https://www.ign.es/wmts/mapa-raster?layer=MTN&style=default&tilematrixset=" +
            "GoogleMapsCompatible&Service=WMTS&Request=GetTile&Version=1.0.0&Format=image/jpeg" +
            "&TileMatrix={z}&TileCol={x}&TileRow={y}"

    /** JSON del estilo en línea (esquema MapLibre v8). */
    val IGN_MTN_EN_LINEA: String =
        """
        {
          "version": 8,
          "sources": {
            "ign-mtn": {
              "type": "raster",
              "tiles": ["$TESELAS_MTN"],
              "tileSize": 256,
              "maxzoom": 17,
              "attribution": "$ATRIBUCION"
            }
          },
          "layers": [
            { "id": "fondo", "type": "background", "paint": { "background-color": "#E9EDE3" } },
            { "id": "ign-mtn", "type": "raster", "source": "ign-mtn" }
          ]
        }
        """.trimIndent()
}
