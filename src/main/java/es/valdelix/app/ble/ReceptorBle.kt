package es.valdelix.app.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock

import androidx.core.content.ContextCompat

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

import org.json.JSONArray

/**
 * Receptor BLE del teléfono. Busca el servicio de Valdelix, se conecta al primer aparato
 * que lo anuncia y suscribe las notificaciones de telemetría. Lo decodificado se publica
 * en un StateFlow.
 *
 * No pide permisos por sí mismo: solo comprueba si están concedidos.
 */
class ReceptorBle private constructor(private val contexto: Context) {

    // Persistencia del rastro en SharedPreferences, para no perderlo al cerrar la app.
    // Tiene que existir antes de cargar el rastro inicial.
    private val prefs = contexto.getSharedPreferences("receptor", Context.MODE_PRIVATE)

    private val _estado = MutableStateFlow(
        EstadoReceptor(rastro = cargarRastro()),
    )
    val estado: StateFlow<EstadoReceptor> = _estado

    /**
     * Trail points added since the last save. guardarRastro resets it.
     */
    private var puntosSinGuardar = 0

    private fun cargarRastro(): List<PuntoRastro> = runCatching {
        // With nothing saved this parses "[]". Any malformed data yields an empty trail instead of
        // an exception.
        val arr = JSONArray(prefs.getString("rastro", "[]"))
        (0 until arr.length()).map { i ->
            val par = arr.getJSONArray(i)
            PuntoRastro(par.getDouble(0), par.getDouble(1))
        }
    }.getOrElse { emptyList() }

    private fun guardarRastro() {
        val arr = JSONArray()
        // Each point is stored as a [latitud, longitud] pair, the format cargarRastro reads. apply
        // writes in the background.
        _estado.value.rastro.forEach { arr.put(JSONArray().put(it.latitud).put(it.longitud)) }
        prefs.edit().putString("rastro", arr.toString()).apply()
        puntosSinGuardar = 0
    }

    fun borrarRastro() {
        _estado.update { it.copy(rastro = emptyList()) }
        guardarRastro()
    }

    private val principal = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var escaneando = false
    private var activo = false

    private val adaptador: BluetoothAdapter?
        get() = (contexto.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /** Indica si están concedidos todos los permisos de PERMISOS. */
    fun tienePermisos(): Boolean = PERMISOS.all {
        ContextCompat.checkSelfPermission(contexto, it) == PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("MissingPermission")
    fun iniciar() {
        // Calling it again while scanning or connected changes nothing. Otherwise pending retries
        // are cleared and the search restarts at once.
        if (activo && (escaneando || gatt != null)) return
        activo = true
        // Un solo planificador: si había reintentos pendientes de una conexión caída,
        // se borran para que no se apilen intentos
        principal.removeCallbacksAndMessages(null)
        buscar()
    }

    @SuppressLint("MissingPermission")
    fun detener() {
        if (puntosSinGuardar > 0) guardarRastro() // no perder lo registrado
        activo = false
        principal.removeCallbacksAndMessages(null)
        pararEscaneo()
        // gatt must become null, or buscar will refuse to scan on the next iniciar.
        gatt?.close()
        gatt = null
    }

    private fun fase(f: FaseBle, detalle: String = "") = _estado.update { it.copy(fase = f, detalle = detalle) }

    /**
     * Programa una nueva búsqueda dentro de enMs milisegundos, descartando las que
     * hubiera pendientes. No hace nada si el receptor está detenido.
     */
    private fun reintentar(enMs: Long = 3000) {
        if (!activo) return
        // Only one retry is ever pending. A new one replaces the old.
        principal.removeCallbacksAndMessages(null)
        principal.postDelayed({ buscar() }, enMs)
    }

    @SuppressLint("MissingPermission")
    private fun buscar() {
        // A delayed retry can fire after a connection was made. These guards turn it into a no-op.
        if (!activo || escaneando || gatt != null) return
        if (!tienePermisos()) {
            fase(FaseBle.SIN_PERMISO)
            return
        }
        val escaner = adaptador?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (escaner == null) {
            fase(FaseBle.BLUETOOTH_APAGADO)
            reintentar() // cuando lo enciendan, la busca sola
            return
        }
        // Only devices advertising SERVICIO produce scan results.
        val filtro = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICIO)).build()
        val ajustes = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        try {
            escaner.startScan(listOf(filtro), ajustes, alEscanear)
            escaneando = true
            fase(FaseBle.BUSCANDO)
        } catch (e: Exception) {
            // Si el adaptador no deja arrancar la búsqueda, se informa y se reintenta más tarde.
            fase(FaseBle.BUSCANDO, "No se pudo buscar: ${e.message}")
            reintentar(5000)
        }
    }

    @SuppressLint("MissingPermission")
    private fun pararEscaneo() {
        if (!escaneando) return
        escaneando = false
        try {
            adaptador?.bluetoothLeScanner?.stopScan(alEscanear)
        } catch (e: Exception) { /* el bluetooth se apagó: nada que parar */ }
    }

    /**
     * Pide al collar un modo de telemetría concreto. Devuelve si la orden se pudo escribir.
     */
    fun pedirModo(idCollar: Int, modo: Int): Boolean {
        // Recorded before the connection checks, so it is set even when this returns false.
        _estado.update { it.copy(modoPedido = modo) } // visible hasta que el flujo de telemetría lo confirme
        val g = gatt ?: return false
        val char = g.getService(SERVICIO)?.getCharacteristic(COMANDOS) ?: return false
        // Three-byte order [id, CMD_MODO, modo]. toByte keeps the low 8 bits, so id 300 is sent as
        // 44.
        val orden = byteArrayOf(idCollar.toByte(), CMD_MODO, modo.toByte())
        // Una orden lanzada con el bluetooth recién caído no debe tumbar al que llama
        return try {
            // From Android 13 the write returns a status code, while older versions return a
            // Boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(char, orden, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                    BluetoothStatusCodes.SUCCESS
            } else {
                char.value = orden
                char.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                @Suppress("DEPRECATION")
                g.writeCharacteristic(char)
            }
        } catch (e: Exception) {
            false
        }
    }

    private fun procesar(bytes: ByteArray) {
        val lectura = decodificar(bytes, SystemClock.elapsedRealtime()) ?: return
        registrar(lectura)
    }

    /** Entrada ÚNICA de telemetría: el GATT real y el Demo real pasan por aquí,
     *  así el demo prueba el mismo camino que el campo (estado, memoria, rastro). */
    fun registrar(lectura: LecturaCollar) {
        var puntoNuevo = false
        _estado.update { previo ->
            // El rastro solo crece si hay un punto nuevo: nada de repetir la posición
            // fija en cada lectura de un collar parado.
            val lat = lectura.latitud
            val lon = lectura.longitud
            val pos = lectura.conFix && lat != null && lon != null
            val ultimo = previo.rastro.lastOrNull()
            // Only the last point is compared, so returning to an earlier position adds it again.
            // takeLast keeps the newest MAX_RASTRO points and drops the oldest.
            val nuevoRastro = if (pos && (ultimo == null || ultimo.latitud != lat || ultimo.longitud != lon)) {
                (previo.rastro + PuntoRastro(lat!!, lon!!)).takeLast(MAX_RASTRO)
            } else {
                previo.rastro
            }
            // Cada 20 puntos nuevos se guarda el rastro en SharedPreferences. Se cuenta fuera de
            // update, que puede repetir este bloque; el tamaño no vale con el rastro ya lleno.
            puntoNuevo = nuevoRastro !== previo.rastro

            // La confirmación del modo pedido llega cuando el collar lo refleja en su telemetría.
            val modoPedido = previo.modoPedido?.takeUnless { it == lectura.modo }

            previo.copy(
                ultima = lectura,
                ultimaConFix = if (pos) lectura else previo.ultimaConFix,
                lecturas = previo.lecturas + 1,
                rastro = nuevoRastro,
                modoPedido = modoPedido,
            )
        }
        // The save runs outside update, so the counter is checked after the new state is in place.
        if (puntoNuevo) puntosSinGuardar++
        if (puntosSinGuardar >= 20) guardarRastro()
    }

    fun simularConectado() =
        _estado.update { it.copy(fase = FaseBle.CONECTADO, detalle = "Receptor simulado") }

    private val alEscanear = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results can still arrive after stopScan. This guard makes only the first one
            // connect.
            if (!escaneando) return
            pararEscaneo()
            fase(FaseBle.CONECTANDO, result.device.name ?: result.device.address)
            // autoConnect false makes a direct attempt, and TRANSPORT_LE forces LE on dual-mode
            // devices.
            gatt = result.device.connectGatt(contexto, false, alGatt, BluetoothDevice.TRANSPORT_LE)
        }
        override fun onScanFailed(errorCode: Int) {
            escaneando = false
            // Con retardo largo, para no insistir en bucle si el fallo se repite
            fase(FaseBle.BUSCANDO, "Búsqueda fallida (código $errorCode)")
            reintentar(5000)
        }
    }

    private val alGatt = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                // Conectado: descubrir servicios; la suscripción sigue en onServicesDiscovered.
                BluetoothProfile.STATE_CONNECTED -> g.discoverServices()
                // Desconectado: liberar y volver a buscar.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    g.close()
                    // Identity check: a late callback from an older connection must not clear a
                    // newer gatt.
                    if (gatt === g) gatt = null
                    fase(FaseBle.BUSCANDO, "Conexión cortada (estado $status)")
                    reintentar(1500)
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val telemetria = g.getService(SERVICIO)?.getCharacteristic(TELEMETRIA)
            if (telemetria == null) {
                fase(FaseBle.CONECTANDO, "El aparato no tiene el servicio de Valdelix")
                // Disconnecting leads to the STATE_DISCONNECTED branch, which closes the gatt and
                // searches again.
                g.disconnect()
                return
            }
            // This only enables delivery on the phone. Writing the CCCD descriptor is what asks
            // the device to send notifications.
            g.setCharacteristicNotification(telemetria, true)
            telemetria.getDescriptor(CCCD)?.let { d ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                } else {
                    @Suppress("DEPRECATION")
                    run { d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE; g.writeDescriptor(d) }
                }
            }
            // Set without waiting for the descriptor write result.
            fase(FaseBle.CONECTADO, g.device.name ?: g.device.address)
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            if (c.uuid == TELEMETRIA) procesar(value)
        }

        @Deprecated("Sustituido en Android 13 por la versión con el valor como parámetro")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // Overload used below Android 13, where the value is read from the characteristic
            // itself.
            val valor = c.value ?: return
            if (c.uuid == TELEMETRIA) procesar(valor)
        }
    }

    companion object {
        val SERVICIO: UUID = UUID.fromString("12345678-1234-1234-1234-123456789abc")
        val TELEMETRIA: UUID = UUID.fromString("12345678-1234-1234-1234-123456789abd")
        val COMANDOS: UUID = UUID.fromString("12345678-1234-1234-1234-123456789abe")
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        // Bits del byte flags de la trama de telemetría.
        private const val FLAG_FIX = 1
        private const val FLAG_MOVIMIENTO = 2

        // Modos del collar (bits 5-6 de los flags, solo en tramas ampliadas).
        const val MODO_NORMAL = 0
        const val MODO_LIVE = 1
        const val MODO_AHORRO = 2

        /** Código de la orden de cambio de modo. */
        private const val CMD_MODO: Byte = 0x03

        /** Cota del rastro, en puntos. */
        private const val MAX_RASTRO = 3000

        val PERMISOS: Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 scanning and connecting have their own permissions. Before that,
                // BLE scanning needs fine location.
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            }

        @Volatile private var instancia: ReceptorBle? = null

        /**
         * Keeps only the application context, so the singleton does not hold an Activity.
         * Double-checked under the lock creates it once.
         */
        fun de(contexto: Context): ReceptorBle = instancia ?: synchronized(this) {
            instancia ?: ReceptorBle(contexto.applicationContext).also { instancia = it }
        }

        /** Decodifica una trama de telemetría o devuelve null si mide menos de 15 bytes. */
        fun decodificar(bytes: ByteArray, ahoraMs: Long): LecturaCollar? {
            // 15 bytes is the short frame: id 1, unused 4, lat 4, lon 4, battery 1, flags 1.
            // Anything shorter is dropped, and procesar then records nothing.
            if (bytes.size < 15) return null
            val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val id = b.get().toInt() and 0xFF
            b.int // campo de 4 bytes que no se usa
            val latE7 = b.int
            val lonE7 = b.int
            val bateria = b.get().toInt() and 0xFF
            val flags = b.get().toInt() and 0xFF
            // Campos ampliados: solo vienen en tramas de 20 bytes o más; en las cortas
            // quedan a null.
            val ampliada = bytes.size >= 20
            // Read as a signed byte, so 0xC4 gives -60, whereas id, battery and satellites are
            // masked to 0 to 255.
            val rssi = if (ampliada) b.get().toInt() else null         // dBm con signo
            val snr = if (ampliada) b.get().toInt() else null          // dB con signo
            val sats = if (ampliada) b.get().toInt() and 0xFF else null
            val kmh = if (ampliada) {
                (b.short.toInt() and 0xFFFF) * 0.036 // cm/s -> km/h
            } else {
                null
            }
            // For example flags 0x45 gives (0x45 ushr 5) and 3 = 2, MODO_AHORRO, with bit 0 also
            // setting the fix.
            val modo = if (ampliada) (flags ushr 5) and 0b11 else null
            val pendiente = ampliada && (flags and 0x80) != 0
            // A position of exactly 0,0 counts as no fix even when FLAG_FIX is set.
            val conFix = (flags and FLAG_FIX) != 0 && !(latE7 == 0 && lonE7 == 0)
            return LecturaCollar(
                id = id,
                conFix = conFix,
                latitud = if (conFix) latE7 / 1e7 else null,
                longitud = if (conFix) lonE7 / 1e7 else null,
                bateria = bateria,
                enMovimiento = (flags and FLAG_MOVIMIENTO) != 0,
                rssi = rssi,
                snr = snr,
                satelites = sats,
                velocidadKmh = kmh,
                modo = modo,
                ordenPendiente = pendiente,
                recibidaMs = ahoraMs,
            )
        }
    }
}
