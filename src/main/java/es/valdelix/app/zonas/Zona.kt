package es.valdelix.app.zonas

import android.location.Location
import java.util.UUID

/**
 * Zona geográfica: un círculo con nombre y un tipo.
 *
 *  · SEGURA: se vigila la SALIDA.
 *  · PROHIBIDA: se vigila la ENTRADA.
 *
 * Cuándo se da la alarma lo decide el vigilante, no la zona — ver VigilanteZonas.
 */
data class Zona(
    val id: String = UUID.randomUUID().toString(),
    val nombre: String,
    val tipo: TipoZona,
    val latitud: Double,
    val longitud: Double,
    val radioM: Int,
    val ahorroDentro: Boolean = false,
) {
    /** Distancia al centro en metros, para comparar contra el radio. */
    fun distanciaAlCentroM(lat: Double, lon: Double): Float {
        // distanceBetween writes the metres into element 0. One slot is enough, since bearings are
        // only written into larger arrays.
        val r = FloatArray(1)
        Location.distanceBetween(latitud, longitud, lat, lon, r)
        return r[0]
    }
}
