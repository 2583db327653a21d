// Stand-in for the ELM327 OBD-II adapter, a device that can't be had here: sets up Robolectric's
// Bluetooth (a bonded device reached over RFCOMM, or a BLE device with a GATT write/notify pair)
// and answers what the app sends through it with Elm327Interpreter. Used by the start command and
// the tests.
package br.com.lansalia.vaelon.stubs

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Installs one adapter at a time. The spec: address, name, transport ("classic" or "ble") and the
 * vehicle: vin, speed (km/h), rpm, coolant (°C), load, throttle and fuel (%), intake (kPa),
 * voltage (V), dtcs, pendingDtcs, permanentDtcs (e.g. "P0133") and mil. A value left out is a PID
 * the vehicle lacks.
 *
 * The app must talk to the adapter from threads that stay alive while connected (Robolectric's
 * piped socket streams break once the thread that last read them ends).
 */
object Elm327Adapter {
    private val SERIAL_PORT_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    private val SERVICE_UUID: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
    private val NOTIFY_UUID: UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
    private val WRITE_UUID: UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
    private val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private const val POLL_MS = 3L
    private const val CONNECT_DELAY_MS = 100L
    private const val NOTIFICATION_BYTES = 20

    private var link: Link? = null

    /**
     * A second install for the same application, address and transport only replaces the vehicle
     * (and name); anything else stops the running adapter and sets up a new one.
     */
    @Synchronized
    fun install(context: Context, spec: JSONObject) {
        val application = context.applicationContext as Application
        val address = spec.getString("address").uppercase(Locale.US)
        val transport = spec.optString("transport", "classic").lowercase(Locale.US)
        require(transport == "classic" || transport == "ble") { "Transporte desconhecido: $transport" }
        val vehicle = SimulatedVehicle.fromSpec(spec)

        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true)
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = application.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(spec.optString("name", "OBDII"))

        val current = link
        if (current != null && current.application === application && current.address == address &&
            current.transport == transport
        ) {
            current.elm.vehicle = vehicle
            return
        }
        reset()
        val elm = Elm327Interpreter(vehicle)
        link = if (transport == "classic") {
            shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
            shadowOf(adapter).setBondedDevices(setOf(device))
            ClassicLink(application, address, elm, device)
        } else {
            shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
            BleLink(application, address, elm).also { ble ->
                shadowOf(device).setGattConnectionInterceptor { gatt -> ble.attach(gatt) }
            }
        }
        link!!.start()
    }

    /**
     * The Bluetooth link breaks once (the app's next RFCOMM write fails, or BLE reports a
     * disconnection); the adapter stays in reach, so the next connection succeeds.
     */
    @Synchronized
    fun drop() {
        link?.dropping = true
    }

    /** Stops the adapter's thread and drops the shared RFCOMM socket; call between tests. */
    @Synchronized
    fun reset() {
        link?.halt()
        link = null
        ShadowBluetoothDevice.reset()
    }

    /** The adapter's side of the link: one daemon thread that polls for commands and replies. */
    private abstract class Link(
        val application: Application,
        val address: String,
        val transport: String,
        val elm: Elm327Interpreter
    ) : Thread("elm327-stand-in-$transport") {
        @Volatile private var running = true
        @Volatile var dropping = false
        private val pending = StringBuilder()

        init {
            isDaemon = true
        }

        fun halt() {
            running = false
            interrupt()
            runCatching { join(1_000) }
        }

        override fun run() {
            while (running) {
                try {
                    if (dropping) {
                        dropping = false
                        drop()
                    }
                    if (!serveOnce()) sleep(POLL_MS)
                } catch (_: InterruptedException) {
                    return
                } catch (_: IOException) {
                    // The app closed its side mid-reply; the next connection starts clean.
                    pending.setLength(0)
                } catch (error: RuntimeException) {
                    // Kept alive: a pipe breaks when the last thread that used it ends.
                    error.printStackTrace()
                    pending.setLength(0)
                }
            }
        }

        /** Returns false when there was nothing to do. */
        abstract fun serveOnce(): Boolean

        abstract fun drop()

        /**
         * Bytes as received; each CR ends a command. Like the ELM327, LF and other control bytes
         * are ignored (this also drops the CCCD value a BLE client writes).
         */
        fun commandsIn(bytes: ByteArray, count: Int = bytes.size): List<String> {
            val commands = mutableListOf<String>()
            for (index in 0 until count) {
                val char = (bytes[index].toInt() and 0xFF).toChar()
                when {
                    char == '\r' -> {
                        if (pending.isNotBlank()) commands.add(pending.toString().trim())
                        pending.setLength(0)
                    }
                    char in ' '..'~' -> pending.append(char)
                }
            }
            return commands
        }

        fun clearPending() {
            pending.setLength(0)
        }
    }

    /**
     * RFCOMM: the app's socket is the one ShadowBluetoothDevice hands to every
     * createRfcommSocketToServiceRecord call. Once the app closes it, a fresh one is made for the
     * next connection.
     */
    private class ClassicLink(
        application: Application,
        address: String,
        elm: Elm327Interpreter,
        private val device: BluetoothDevice
    ) : Link(application, address, "classic", elm) {
        private var socket: BluetoothSocket = openSocket()
        private var opened = false
        private val buffer = ByteArray(256)

        private fun openSocket(): BluetoothSocket {
            ShadowBluetoothDevice.reset()
            return device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
        }

        override fun serveOnce(): Boolean {
            if (socket.isConnected) {
                opened = true
            } else if (opened) {
                socket = openSocket()
                opened = false
                clearPending()
            }
            // available() never blocks nor checks the writer thread, unlike a read on an empty pipe.
            val sink = shadowOf(socket).outputStreamSink
            val available = sink.available()
            if (available <= 0) return false
            val read = sink.read(buffer, 0, minOf(available, buffer.size))
            if (read <= 0) return false
            val feeder = shadowOf(socket).inputStreamFeeder
            commandsIn(buffer, read).forEach { command ->
                feeder.write(elm.reply(command).toByteArray(StandardCharsets.US_ASCII))
                feeder.flush()
            }
            return true
        }

        /** The app's next write fails; a fresh socket waits for its next connection. */
        override fun drop() {
            shadowOf(socket).outputStreamSink.close()
            socket = openSocket()
            opened = false
            clearPending()
        }
    }

    /**
     * BLE: service FFF0 with FFF2 (write) and FFF1 (notify, with its CCCD). Robolectric keeps the
     * bytes of the latest write; each new array is a new write. Replies go out as 20-byte
     * notifications from this thread, since the app waits for them on its own.
     */
    private class BleLink(
        application: Application,
        address: String,
        elm: Elm327Interpreter
    ) : Link(application, address, "ble", elm) {
        private val notify = BluetoothGattCharacteristic(
            NOTIFY_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ
        ).apply {
            addDescriptor(
                BluetoothGattDescriptor(
                    CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
                )
            )
        }
        private val write = BluetoothGattCharacteristic(
            WRITE_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        private val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(notify)
            addCharacteristic(write)
        }
        @Volatile private var gatt: BluetoothGatt? = null
        @Volatile private var connectAt = 0L
        private var lastWritten: ByteArray? = null

        /**
         * Called inside connectGatt, before the app holds the new BluetoothGatt: the connection is
         * reported a little later, from this thread.
         */
        fun attach(next: BluetoothGatt) {
            shadowOf(next).addDiscoverableService(service)
            shadowOf(next).allowCharacteristicNotification(notify)
            connectAt = System.nanoTime() + CONNECT_DELAY_MS * 1_000_000L
            gatt = next
        }

        override fun serveOnce(): Boolean {
            val current = gatt ?: return false
            val shadow = shadowOf(current)
            if (connectAt != 0L && System.nanoTime() >= connectAt) {
                connectAt = 0L
                lastWritten = shadow.latestWrittenBytes
                clearPending()
                shadow.notifyConnection(address)
            }
            val written = shadow.latestWrittenBytes
            if (written == null || written === lastWritten) return false
            lastWritten = written
            commandsIn(written).forEach { command ->
                val reply = elm.reply(command).toByteArray(StandardCharsets.US_ASCII)
                for (start in reply.indices step NOTIFICATION_BYTES) {
                    if (!shadow.isConnected || shadow.isClosed) return true
                    val chunk = reply.copyOfRange(start, minOf(start + NOTIFICATION_BYTES, reply.size))
                    shadow.gattCallback.onCharacteristicChanged(current, notify, chunk)
                }
            }
            return true
        }

        override fun drop() {
            gatt?.let { shadowOf(it).notifyDisconnection(address) }
        }
    }
}
