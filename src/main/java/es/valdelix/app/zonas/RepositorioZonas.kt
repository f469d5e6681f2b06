/*
 * Keeps the zones and the Live-on-escape flag in one shared instance. It publishes them as a
 * StateFlow and stores them in SharedPreferences. The flow is filled once from the stored JSON.
 * Each change then goes through cambiar, which updates the flow and rewrites the whole stored
 * state.
 */
package es.valdelix.app.zonas

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

import org.json.JSONArray
import org.json.JSONObject

/**
 * Las zonas y la decisión de pasar a Live al escapar, guardadas en SharedPreferences.
 */
class RepositorioZonas private constructor(contexto: Context) {

    private val prefs = contexto.getSharedPreferences("zonas", Context.MODE_PRIVATE)

    private val _ajustes = MutableStateFlow(leer())
    val ajustes: StateFlow<AjustesZonas> = _ajustes

    /**
     * Replaces by id: any zone with the same id is removed and the new one appended, so ids stay
     * unique and an edited zone moves to the end.
     */
    fun guardar(zona: Zona) = cambiar { a ->
        a.copy(zonas = a.zonas.filterNot { it.id == zona.id } + zona)
    }
    fun borrar(id: String) = cambiar { a -> a.copy(zonas = a.zonas.filterNot { it.id == id }) }

    fun liveAlEscapar(activo: Boolean) = cambiar { it.copy(liveAlEscapar = activo) }

    private fun cambiar(f: (AjustesZonas) -> AjustesZonas) {
        _ajustes.update(f)
        val a = _ajustes.value
        val array = JSONArray()
        for (z in a.zonas) array.put(
            JSONObject().put("id", z.id).put("nombre", z.nombre).put("tipo", z.tipo.name)
                .put("lat", z.latitud).put("lon", z.longitud).put("radio", z.radioM)
                .put("ahorro", z.ahorroDentro)
        )
        // Both keys are written on every change, whatever changed; apply() writes to disk
        // asynchronously.
        prefs.edit()
            .putString("zonas", array.toString())
            .putBoolean("liveAlEscapar", a.liveAlEscapar)
            .apply()
    }

    private fun leer(): AjustesZonas = AjustesZonas(
        zonas = runCatching {
            // If any entry is malformed or has an unknown tipo, the whole list becomes empty, not
            // just that entry.
            val array = JSONArray(prefs.getString("zonas", "[]"))
            (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                Zona(
                    id = o.getString("id"), nombre = o.getString("nombre"),
                    tipo = TipoZona.valueOf(o.getString("tipo")),
                    latitud = o.getDouble("lat"), longitud = o.getDouble("lon"), radioM = o.getInt("radio"),
                    // JSON viejo sin el campo se lee sin ahorro.
                    ahorroDentro = o.optBoolean("ahorro", false),
                )
            }
        }.getOrElse { emptyList() },
        liveAlEscapar = prefs.getBoolean("liveAlEscapar", true),
    )

    companion object {
        @Volatile private var instancia: RepositorioZonas? = null
        fun de(contexto: Context): RepositorioZonas =
            instancia ?: synchronized(this) {
                // Double-checked locking; only the application context is kept, never the caller's
                // own Context.
                instancia ?: RepositorioZonas(contexto.applicationContext).also { instancia = it }
            }
    }
}
