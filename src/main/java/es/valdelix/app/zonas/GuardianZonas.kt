package es.valdelix.app.zonas

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import es.valdelix.app.MainActivity
import es.valdelix.app.ble.EstadoReceptor
import es.valdelix.app.ble.ReceptorBle

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Vigila cada posición con fix que traiga el receptor, avisa de los sucesos de zona con una
 * notificación y pide al collar el modo que corresponda.
 */
class GuardianZonas(private val contexto: Context) {

    /**
     * Shared singletons, so every guardian reads the same zones and talks to the same receiver.
     */
    private val zonas = RepositorioZonas.de(contexto)
    private val receptor = ReceptorBle.de(contexto)
    private val vigilante = VigilanteZonas()
    /**
     * Starts at -1 so the first state is evaluated unless its counter is also -1.
     */
    private var ultimaLectura = -1

    init {
        val canal = NotificationChannel(CANAL, "Alertas de zonas", NotificationManager.IMPORTANCE_HIGH)
        canal.description = "El collar sale de una zona segura o entra en una prohibida"
        canal.enableVibration(true)
        contexto.getSystemService(NotificationManager::class.java).createNotificationChannel(canal)
    }

    fun procesar(estado: EstadoReceptor) {
        // Cada posición fresca entra una vez: recomponer el mapa no debe repetir la evaluación.
        if (estado.lecturas == ultimaLectura) return
        // The counter is stored before the fix checks, so a reading without position or fix is
        // consumed too and never retried.
        ultimaLectura = estado.lecturas

        val ultima = estado.ultima ?: return
        val lat = ultima.latitud ?: return
        val lon = ultima.longitud ?: return
        if (!ultima.conFix) return

        val ajustes = zonas.ajustes.value
        // evaluar must run before estaDentro so the map reflects this position, not the previous
        // one.
        val sucesos = vigilante.evaluar(ajustes.zonas, lat, lon)

        // Dónde está ahora lo dice el vigilante, no los sucesos de este ciclo: el mapa pinta el
        // estado real.
        val fuera = ajustes.zonas.filter { zona -> vigilante.estaDentro(zona.id)?.let { dentro -> if (zona.tipo == TipoZona.SEGURA) !dentro else dentro } ?: false }
        // A zone with no answer from the watcher counts as not in alarm.
        _enAlarma.value = fuera.map { it.id }.toSet()

        // One position can cross several borders; each event may request a mode, and later
        // requests in this loop follow earlier ones.
        for (suceso in sucesos) {
            val zona = suceso.zona
            when (suceso) {
                is SucesoZona.Alarma -> {
                    val motivo = if (zona.tipo == TipoZona.SEGURA) "ha salido de «${zona.nombre}»" else "ha entrado en «${zona.nombre}»"
                    avisar(zona, "Collar ${ultima.id} $motivo", urgente = true)
                    // Live para encontrarlo, si el dueño lo ha pedido así.
                    if (ajustes.liveAlEscapar) {
                        // Live takes precedence: with liveAlEscapar on, ahorroDentro is never
                        // looked at here.
                        receptor.pedirModo(ultima.id, ReceptorBle.MODO_LIVE)
                    } else if (zona.ahorroDentro) {
                        // Fuera de una zona con ahorro: vuelve al modo 0.
                        receptor.pedirModo(ultima.id, ReceptorBle.MODO_NORMAL)
                    }
                }
                is SucesoZona.Vuelta -> {
                    val motivo = if (zona.tipo == TipoZona.SEGURA) "ha vuelto a «${zona.nombre}»" else "ha salido de «${zona.nombre}»"
                    avisar(zona, "Collar ${ultima.id} $motivo", urgente = false)
                    // Leaving a prohibited zone never requests mode 2, even with ahorro; it only
                    // drops mode 1.
                    if (zona.tipo == TipoZona.SEGURA && zona.ahorroDentro) {
                        // De vuelta en una zona segura con ahorro: modo 2.
                        receptor.pedirModo(ultima.id, ReceptorBle.MODO_AHORRO)
                    } else if (ultima.modo == ReceptorBle.MODO_LIVE) {
                        // Encontrado: deja el modo Live y vuelve al 0.
                        receptor.pedirModo(ultima.id, ReceptorBle.MODO_NORMAL)
                    }
                }
            }
        }
    }

    private fun avisar(zona: Zona, texto: String, urgente: Boolean) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // check.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(contexto, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return // sin permiso, el aviso no va

        // Request code 0 with FLAG_UPDATE_CURRENT: every notice reuses the same PendingIntent.
        val abrir = PendingIntent.getActivity(
            contexto, 0, Intent(contexto, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val aviso = NotificationCompat.Builder(contexto, CANAL)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(if (urgente) "Alerta de zona" else "Zona: todo en orden")
            .setContentText(texto)
            .setPriority(if (urgente) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(if (urgente) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(abrir)
            .build()
        // The zone id's hash is the notification id, so a new notice for a zone replaces the
        // previous one.
        contexto.getSystemService(NotificationManager::class.java).notify(zona.id.hashCode(), aviso)
    }

    companion object {
        private const val CANAL = "alertas_zonas"

        // Zonas en alarma AHORA: el mapa colorea su círculo vacío con esto.
        private val _enAlarma = MutableStateFlow<Set<String>>(emptySet())
        /**
         * In the companion, so all instances write one shared set.
         */
        val enAlarma: StateFlow<Set<String>> = _enAlarma
    }
}
