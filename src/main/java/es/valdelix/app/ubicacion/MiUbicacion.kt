package es.valdelix.app.ubicacion

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/** ¿Hay permiso de ubicación?  Solo lo comprueba, no lo pide. */
fun tienePermisoUbicacion(contexto: Context): Boolean =
    ContextCompat.checkSelfPermission(contexto, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Posición del propio teléfono: la última conocida de inmediato y, mientras
 * esté viva la pantalla, actualizada cada pocos segundos o metros.  Se pide a
 * los proveedores de GPS y de red que estén activos.
 */
@Composable
fun rememberMiUbicacion(permitido: Boolean): Location? {
    val contexto = LocalContext.current
    var ubicacion by remember { mutableStateOf<Location?>(null) }

    DisposableEffect(permitido) {
        // Keyed on permitido, so granting permission later re-runs this effect and starts
        // listening; until then nothing is registered and the position stays null.
        if (!permitido) return@DisposableEffect onDispose { }

        val gestor = contexto.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val oyente = LocationListener { nueva ->
            // Un fijo que no sea más de 15 s más nuevo y que sea más de 1,5 veces
            // más impreciso que el que ya tenemos no merece quitar el que se ve en el mapa.
            val actual = ubicacion
            val tiempoAceptable = actual == null || nueva.time - actual.time > 15_000L
            // The !! cannot fail: a null actual makes tiempoAceptable true first. With a 10 m fix
            // held, a 14 m fix within 15 s replaces it; a 16 m one does not.
            if (tiempoAceptable || nueva.accuracy <= actual!!.accuracy * 1.5f) ubicacion = nueva
        }
        val proveedores = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { gestor.isProviderEnabled(it) }.getOrDefault(false) }

        // Each provider is tried separately, so a failure on one still lets the other deliver
        // fixes.
        proveedores.forEach { nombre ->
            runCatching {
                gestor.getLastKnownLocation(nombre)?.let(oyente::onLocationChanged)
                // Delivered on the main looper, so the state write happens on the main thread.
                gestor.requestLocationUpdates(nombre, 3_000L, 3f, oyente, Looper.getMainLooper())
            }
        }
        onDispose { runCatching { gestor.removeUpdates(oyente) } }
    }
    return ubicacion
}
