/*
 * Tests for ReceptorBle, the BLE receiver for collar telemetry, run on Robolectric shadows. The
 * top-level trama helper builds each frame little-endian in this order: an id byte, four zero
 * bytes, latitude and longitude as ints of degrees × 1e7, a battery byte, a flags byte, and then
 * any extended bytes. The first test follows the whole path. ServicioReceptor starts the scan, a
 * scan result opens GATT, notifications feed estado, and a DESCONECTAR intent stops the receiver
 * and the service. The other tests call decodificar and registrar directly to check decoding,
 * trail saving and the requested mode.
 */
package es.valdelix.app.ble

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.ParcelUuid
import androidx.test.core.app.ApplicationProvider
import es.valdelix.reiniciarSingletons
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Trama de telemetría: corta (15 bytes) o ampliada con señal, satélites y velocidad. */
fun trama(id: Int, lat: Double, lon: Double, bateria: Int, flags: Int, ampliada: ByteArray? = null): ByteArray =
    ByteBuffer.allocate(15 + (ampliada?.size ?: 0)).order(ByteOrder.LITTLE_ENDIAN)
        .put(id.toByte()).putInt(0).putInt((lat * 1e7).toInt()).putInt((lon * 1e7).toInt())
        .put(bateria.toByte()).put(flags.toByte()).apply { ampliada?.let { put(it) } }.array()

@RunWith(RobolectricTestRunner::class)
class ReceptorBleTest {

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val adaptador: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java).adapter

    // reiniciarSingletons runs before every test so that ReceptorBle.de builds a fresh instance.
    // The trail test also calls it midway to see what a new instance reads back from storage.
    @Before
    fun antes() = reiniciarSingletons()

    @Test
    fun servicioLlevaLasTramasAlEstadoYDesconectarLoPara() {
        // Permissions must be granted and the adapter enabled before starting. Otherwise the
        // receiver stops in SIN_PERMISO or BLUETOOTH_APAGADO, as the second test shows.
        shadowOf(app).grantPermissions(*ReceptorBle.PERMISOS)
        adaptador.enable()
        ServicioReceptor.arrancar(app)
        // The service is built from the intent that arrancar queued, so onStartCommand sees
        // exactly what the app sent.
        val servicio = Robolectric.buildService(ServicioReceptor::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val receptor = ReceptorBle.de(app)
        val escaner = shadowOf(adaptador.bluetoothLeScanner)
        assertEquals(FaseBle.BUSCANDO, receptor.estado.value.fase)
        // The one active scan must filter on the SERVICIO UUID, so only devices that advertise
        // that service are reported.
        assertEquals(ParcelUuid(ReceptorBle.SERVICIO), escaner.activeScans.single().scanFilters().single().serviceUuid)

        // Un aparato anuncia el servicio: conexión, descubrimiento y suscripción.
        val aparato = adaptador.getRemoteDevice("00:11:22:33:44:55")
        // Feeding a scan result through the receiver's own callback is what moves the phase to
        // CONECTANDO and opens the single GATT client checked next.
        escaner.scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(aparato, null, -60, 0))
        assertEquals(FaseBle.CONECTANDO, receptor.estado.value.fase)
        val gatt = shadowOf(aparato).bluetoothGatts.single()
        val telemetria = BluetoothGattCharacteristic(ReceptorBle.TELEMETRIA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        // 0x2902 is the standard Client Characteristic Configuration Descriptor. The receiver
        // writes to it to turn notifications on.
        val cccd = BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE)
        telemetria.addDescriptor(cccd)
        val comandos = BluetoothGattCharacteristic(ReceptorBle.COMANDOS, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        shadowOf(gatt).addDiscoverableService(
            BluetoothGattService(ReceptorBle.SERVICIO, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(telemetria); addCharacteristic(comandos)
            },
        )
        // Allows the shadow GATT to accept the notification request for this characteristic.
        shadowOf(gatt).allowCharacteristicNotification(telemetria)
        shadowOf(aparato).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // Runs the work the connection callback queued on the main looper, such as discovery and
        // subscription, before the phase is checked.
        ShadowLooper.idleMainLooper()
        assertEquals(FaseBle.CONECTADO, receptor.estado.value.fase)
        // The last write over GATT must be ENABLE_NOTIFICATION_VALUE on the descriptor, which
        // proves the subscription happened.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)

        // Una trama por notificación llega al estado.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, telemetria, trama(7, 40.6, -4.04, 80, 0b11))
        // Flags 0b11 set both the fix bit and the moving bit. So the reading counts as a fix,
        // becomes ultimaConFix and adds one point to the trail.
        val e = receptor.estado.value
        assertEquals(7, e.ultima!!.id)
        assertEquals(e.ultima, e.ultimaConFix)
        assertEquals(1, e.lecturas)
        assertEquals(listOf(PuntoRastro(40.6, -4.04)), e.rastro)

        // Pedir un modo escribe [id, 0x03, modo] en COMANDOS.
        assertTrue(receptor.pedirModo(7, 1))
        assertArrayEquals(byteArrayOf(7, 3, 1), shadowOf(gatt).latestWrittenBytes)

        // Corte: vuelve a buscar, y reintenta.
        shadowOf(aparato).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(FaseBle.BUSCANDO, receptor.estado.value.fase)
        // After a disconnect the receiver goes back to BUSCANDO. Advancing two seconds lets the
        // retry run, and it must leave exactly one active scan.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(1, escaner.activeScans.size)

        // «Desconectar» del aviso para el receptor y el servicio.
        servicio.withIntent(Intent(app, ServicioReceptor::class.java).setAction(ServicioReceptor.DESCONECTAR)).startCommand(0, 2)
        // The DESCONECTAR action must make the service stop itself and clear every active scan.
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf)
        assertTrue(escaner.activeScans.isEmpty())
    }

    @Test
    fun sinPermisoOConElBluetoothApagadoNoBusca() {
        val receptor = ReceptorBle.de(app)
        receptor.iniciar()
        assertEquals(FaseBle.SIN_PERMISO, receptor.estado.value.fase)
        // The first attempt is stopped before permissions are granted, so the second iniciar is
        // checked only against the disabled adapter.
        receptor.detener()
        shadowOf(app).grantPermissions(*ReceptorBle.PERMISOS)
        adaptador.disable()
        receptor.iniciar()
        assertEquals(FaseBle.BLUETOOTH_APAGADO, receptor.estado.value.fase)
    }

    @Test
    fun decodificaTramasCortasYAmpliadas() {
        val corta = ReceptorBle.decodificar(trama(300, 40.5, -4.25, 90, 0b10), 5L)!!
        // The id is written with toByte, so 300 wraps to 300 − 256 = 44.
        assertEquals(44, corta.id)
        assertFalse(corta.conFix)
        // Flags 0b10 has the moving bit but not the fix bit, so there is no position. A 15-byte
        // frame also has no rssi or mode.
        assertNull(corta.latitud)
        assertTrue(corta.enMovimiento)
        assertNull(corta.rssi)
        assertNull(corta.modo)
        assertFalse(corta.ordenPendiente)
        assertEquals(5L, corta.recibidaMs)
        // 0,0 no es una posición aunque traiga el bit de fix.
        assertFalse(ReceptorBle.decodificar(trama(1, 0.0, 0.0, 90, 1), 0L)!!.conFix)

        // Read as signed bytes, 0xC4 and 0xF6 are −60 and −10. 0xFF is read unsigned as 255. The
        // little-endian pair 0xE8 0x03 is 1000, which the decoder turns into 36.0 km/h.
        val extra = byteArrayOf(0xC4.toByte(), 0xF6.toByte(), 0xFF.toByte(), 0xE8.toByte(), 0x03)
        val ampliada = ReceptorBle.decodificar(trama(1, 40.5, -4.25, 200, 0x80 or 0x40 or 1, extra), 0L)!!
        assertTrue(ampliada.conFix)
        assertEquals(40.5, ampliada.latitud!!, 1e-7)
        assertEquals(-4.25, ampliada.longitud!!, 1e-7)
        assertEquals(200, ampliada.bateria)
        assertEquals(ReceptorBle.MODO_AHORRO, ampliada.modo)
        assertTrue(ampliada.ordenPendiente)
        assertEquals(-60, ampliada.rssi)
        assertEquals(-10, ampliada.snr)
        assertEquals(255, ampliada.satelites)
        assertEquals(36.0, ampliada.velocidadKmh!!, 1e-9)

        // Fourteen bytes is one short of the 15-byte short frame, so decoding gives null.
        assertNull(ReceptorBle.decodificar(ByteArray(14), 0L))
    }

    @Test
    fun rastroSinRepetirYGuardadoCadaVeintePuntos() {
        val receptor = ReceptorBle.de(app)
        // Each i moves the latitude by 1e-4°, so every index is a distinct point, and equal
        // indices give equal points.
        fun lectura(i: Int) = ReceptorBle.decodificar(trama(1, 40.0 + i * 1e-4, -4.0, 80, 1), 0L)!!
        repeat(19) { receptor.registrar(lectura(it)) }
        // Registering the same point again does not add it to the trail, which stays at 19.
        receptor.registrar(lectura(18))
        assertEquals(19, receptor.estado.value.rastro.size)
        reiniciarSingletons()
        // Nineteen points are fewer than the twenty needed to save, so a new instance starts with
        // an empty trail.
        assertTrue(ReceptorBle.de(app).estado.value.rastro.isEmpty())

        val otro = ReceptorBle.de(app)
        repeat(20) { otro.registrar(lectura(it)) }
        reiniciarSingletons()
        assertEquals(otro.estado.value.rastro, ReceptorBle.de(app).estado.value.rastro)

        // Con el rastro lleno (3000 puntos) los nuevos siguen contando para guardarse.
        val lleno = ReceptorBle.de(app)
        // With 3020 readings the trail is past its 3000-point cap, yet the last point still
        // reaches storage.
        repeat(3020) { lleno.registrar(lectura(it)) }
        reiniciarSingletons()
        assertEquals(lleno.estado.value.rastro.last(), ReceptorBle.de(app).estado.value.rastro.last())
    }

    @Test
    fun elModoPedidoSeMantieneHastaQueUnaTramaLoConfirma() {
        val receptor = ReceptorBle.de(app)
        // The extended bytes make the frame carry a decoded mode; short frames decode modo as
        // null.
        val ampliada = byteArrayOf(-70, 5, 8, 0, 0)
        // Even though the write fails, the requested mode is kept, as the next assertion shows.
        assertFalse(receptor.pedirModo(1, ReceptorBle.MODO_AHORRO)) // sin conexión no se escribe
        receptor.registrar(ReceptorBle.decodificar(trama(1, 40.0, -4.0, 80, 1, ampliada), 0L)!!)
        assertEquals(ReceptorBle.MODO_AHORRO, receptor.estado.value.modoPedido)
        // This frame differs from the previous one only by bit 0x40. This frame clears modoPedido,
        // so its decoded mode now matches the request.
        receptor.registrar(ReceptorBle.decodificar(trama(1, 40.0, -4.0, 80, 0x41, ampliada), 0L)!!)
        assertNull(receptor.estado.value.modoPedido)
    }
}
