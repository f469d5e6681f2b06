package es.valdelix.feature.mapa

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Descarga y borrado de la mancha cartográfica bajo demanda. Recibe la carpeta destino y
 * la URL base; el estado público refleja si está instalada y el progreso de la descarga.
 */
class DescargaMancha(private val carpeta: File) {

    data class Estado(
        val instalada: Boolean,
        val bytesInstalados: Long,
        val limites: Limites?,
        val descargando: Boolean = false,
        val fichero: String = "",
        val hechos: Int = 0,
        val total: Int = 0,
        val error: String? = null,
    )

    private val _estado = MutableStateFlow(leer())
    val estado: StateFlow<Estado> = _estado

    private fun leer(): Estado {
        val manifest = File(carpeta, "manifest.json")
        if (!EstiloMonte.disponible(carpeta)) return Estado(false, 0, null)
        // An unreadable or absent manifest means not installed, even if other files are present.
        val m = runCatching { JSONObject(manifest.readText()) }.getOrNull()
            ?: return Estado(false, 0, null)
        val l = m.optJSONObject("limites")
        return Estado(
            instalada = true,
            bytesInstalados = carpeta.listFiles()?.sumOf { it.length() } ?: 0L,
            limites = l?.let {
                Limites(it.getDouble("norte"), it.getDouble("sur"), it.getDouble("este"), it.getDouble("oeste"))
            },
        )
    }

    /**
     * Descargador secuencial: baja el manifest y después cada fichero a un `.parte`, que sólo
     * se renombra al definitivo al completarse. El manifest se escribe al final, así que un
     * corte a mitad no deja la mancha como instalada. Un error se publica en el estado.
     */
    suspend fun descargar(urlBase: String) {
        // Network and file writes block, so the whole download runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            _estado.update { it.copy(descargando = true, fichero = "manifest.json", hechos = 0, total = 0, error = null) }
            try {
                carpeta.mkdirs()
                val manifestBytes = bajar("$urlBase/manifest.json")
                val manifest = JSONObject(String(manifestBytes, Charsets.UTF_8))
                val ficheros = manifest.getJSONObject("ficheros").keys().asSequence().toList()
                // hechos is the index of the file in progress, so it equals the files already
                // completed. With 3 files it goes 0, 1, 2.
                _estado.update { it.copy(total = ficheros.size) }
                ficheros.forEachIndexed { i, nombre ->
                    _estado.update { it.copy(fichero = nombre, hechos = i) }
                    val destino = ficheroEnCarpeta(nombre)
                    val temporal = ficheroEnCarpeta("$nombre.parte")
                    FileOutputStream(temporal).use { out ->
                        bajar("$urlBase/$nombre") { b, n -> out.write(b, 0, n) }
                    }
                    // The old file is removed first so the rename can put the finished copy in its
                    // place.
                    if (destino.exists()) destino.delete()
                    temporal.renameTo(destino)
                }
                File(carpeta, "manifest.json").writeBytes(manifestBytes)  // escrito SOLO al final
                // Rebuilt from disk, so bytesInstalados and limites reflect the new files and the
                // progress counters return to their defaults.
                _estado.value = leer().copy(descargando = false)
            } catch (e: Exception) {
                _estado.update { it.copy(descargando = false, error = e.message ?: e.toString()) }
            }
        }
    }

    /** Borra todos los ficheros de la mancha: vuelve al estado no instalado. */
    fun borrar() {
        carpeta.listFiles()?.forEach { it.delete() }  // incluye manifest.json y cualquier .parte
        _estado.value = leer()
    }

    private fun ficheroEnCarpeta(nombre: String): File {
        val base = carpeta.canonicalFile
        val fichero = File(carpeta, nombre)
        val canonico = fichero.canonicalFile
        // Rejects manifest names that resolve to the folder itself or outside it, such as "." or
        // "../x". The exception is caught below and published as the error.
        require(canonico != base && canonico.toPath().startsWith(base.toPath())) {
            "Nombre de fichero no válido: $nombre"
        }
        return fichero
    }

    private fun bajar(url: String): ByteArray {
        val salida = ByteArrayOutputStream()
        bajar(url) { bytes, n -> salida.write(bytes, 0, n) }
        return salida.toByteArray()
    }

    private fun bajar(url: String, escribir: (ByteArray, Int) -> Unit) {
        val c = URL(url).openConnection() as HttpURLConnection
        // In milliseconds: 15 s to connect and 60 s for each read.
        c.connectTimeout = 15_000
        c.readTimeout = 60_000
        try {
            // Any status other than 200, including redirects, aborts the download.
            c.responseCode.let { if (it != 200) error("HTTP $it en $url") }
            c.inputStream.use { ins ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    escribir(buf, n)
                }
            }
        } finally {
            c.disconnect()
        }
    }
}
