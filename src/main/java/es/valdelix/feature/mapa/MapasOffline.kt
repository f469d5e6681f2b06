package es.valdelix.feature.mapa

import android.location.Location
import org.maplibre.android.geometry.LatLngBounds

// ── Helpers puros sobre Limites ───────────────────────────────────────────────

/** LatLngBounds (MapLibre) → nuestro Limites. */
fun LatLngBounds.aLimites() = Limites(latitudeNorth, latitudeSouth, longitudeEast, longitudeWest)

/** Ancho Oeste–Este en km, a la latitud del centro. */
fun Limites.kmAncho(): Double {
    // distanceBetween writes metres into r[0]; measuring at the centre latitude matters because
    // east–west width shrinks towards the poles.
    val r = FloatArray(1)
    Location.distanceBetween(centro.lat, oeste, centro.lat, este, r)
    return r[0] / 1000.0
}

/** Alto Norte–Sur en km. */
fun Limites.kmAlto(): Double {
    val r = FloatArray(1)
    Location.distanceBetween(norte, centro.lon, sur, centro.lon, r)
    return r[0] / 1000.0
}
/**
 * Points exactly on an edge count as inside.
 */
fun Limites.contiene(p: Punto) = p.lat in sur..norte && p.lon in oeste..este
