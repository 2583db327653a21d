/*
 * Connects to an ELM327-style OBD-II adapter over BLE GATT and exchanges text commands with it.
 * connectAndDiscover blocks the calling thread on CountDownLatches that the GATT callback
 * releases. selectWorkingChannel then tries each write/notify characteristic pair, enabling
 * notifications and running the handshake until one answers. exchange writes a command and gathers
 * the notification chunks that the callback queues, until a '>' prompt arrives. Callbacks from any
 * BluetoothGatt other than the current one are ignored. close resets all shared state and wakes
 * any thread still waiting on a latch.
 */
package br.com.lansalia.vaelon.obd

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
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * onDisconnected receives a user-facing message only when an established link drops; a failed
 * connection attempt surfaces as an exception from connectAndDiscover instead.
 */
class BleElmChannel(
  private val context: Context,
  private val onDisconnected: (String) -> Unit
) : ElmChannel {
  private val bluetoothManager = context.getSystemService(BluetoothManager::class.java)
  /**
   * Read again on every access, so an adapter that is switched on later is seen without rebuilding
   * the channel.
   */
  private val adapter: BluetoothAdapter? get() = bluetoothManager?.adapter
  /**
   * Filled on the GATT callback thread and drained by exchange; it is unbounded, so offering a
   * chunk never blocks the callback.
   */
  private val responseChunks = LinkedBlockingQueue<ByteArray>()
  /**
   * These four status fields hold the last GATT status for each phase; each is reset to
   * GATT_SUCCESS just before its operation so an earlier failure cannot leak into a later check.
   */
  private val connectionStatus = AtomicInteger(BluetoothGatt.GATT_SUCCESS)
  private val serviceStatus = AtomicInteger(BluetoothGatt.GATT_SUCCESS)
  private val descriptorStatus = AtomicInteger(BluetoothGatt.GATT_SUCCESS)
  private val writeStatus = AtomicInteger(BluetoothGatt.GATT_SUCCESS)

  private var gatt: BluetoothGatt? = null
  private var currentAddress: String? = null
  /**
   * Volatile because the binder callback thread writes these while the caller's thread polls them.
   */
  @Volatile private var connected = false
  @Volatile private var servicesReady = false
  private var writeCharacteristic: BluetoothGattCharacteristic? = null
  private var notifyCharacteristic: BluetoothGattCharacteristic? = null
  /**
   * Each latch is created just before its operation, counted down by the callback or by close, and
   * nulled afterwards; the callback uses ?. so events with no waiter only record status.
   */
  @Volatile private var connectionLatch: CountDownLatch? = null
  @Volatile private var servicesLatch: CountDownLatch? = null
  @Volatile private var descriptorLatch: CountDownLatch? = null
  @Volatile private var writeLatch: CountDownLatch? = null
  /**
   * Identities the callback compares against, so confirmations for other descriptors or
   * characteristics do not release a waiting write.
   */
  @Volatile private var pendingDescriptor: BluetoothGattDescriptor? = null
  @Volatile private var pendingWrite: BluetoothGattCharacteristic? = null

  override val transport = "ble"

  /**
   * Any exception while reading the adapter state counts as unsupported instead of propagating.
   */
  override val isSupported: Boolean
    get() = runCatching { adapter != null && adapter?.isEnabled == true }.getOrDefault(false) &&
      context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

  /**
   * Requires gatt as well as the flag, because close nulls gatt before the flag can be observed.
   */
  override val isConnected: Boolean
    get() = connected && gatt != null

  override val deviceAddress: String?
    get() = currentAddress

  /**
   * These three UUIDs are null until selectWorkingChannel settles on a pair, and again after a
   * disconnect or close.
   */
  override val serviceUuid: String?
    get() = writeCharacteristic?.service?.uuid?.toString()

  override val writeUuid: String?
    get() = writeCharacteristic?.uuid?.toString()

  override val notifyUuid: String?
    get() = notifyCharacteristic?.uuid?.toString()

  private val callback = object : BluetoothGattCallback() {
    override fun onConnectionStateChange(callbackGatt: BluetoothGatt, status: Int, state: Int) {
      // Identity check: connectAndDiscover and close replace gatt, but older instances keep
      // reporting. Because of this, a deliberate close never triggers onDisconnected.
      if (callbackGatt !== gatt) {
        // Stale connection from an earlier attempt: release it once it drops.
        if (state == BluetoothProfile.STATE_DISCONNECTED) runCatching { callbackGatt.close() }
        return
      }
      // Recorded before branching so a connection timeout message can include the status.
      connectionStatus.set(status)
      if (status == BluetoothGatt.GATT_SUCCESS && state == BluetoothProfile.STATE_CONNECTED) {
        connected = true
        // If reading the address throws SecurityException, the address stored by
        // connectAndDiscover is kept.
        currentAddress = try {
          callbackGatt.device.address
        } catch (_: SecurityException) {
          currentAddress
        }
      } else if (status != BluetoothGatt.GATT_SUCCESS || state == BluetoothProfile.STATE_DISCONNECTED) {
        val wasConnected = connected
        connected = false
        servicesReady = false
        writeCharacteristic = null
        notifyCharacteristic = null
        // wasConnected restricts the callback to drops of a link that had been established.
        if (wasConnected) {
          onDisconnected(
            if (status == BluetoothGatt.GATT_SUCCESS) "Bluetooth desconectado do adaptador OBD-II."
            else "Bluetooth interrompido pelo Android (status GATT $status)."
          )
        }
      } else {
        // Intermediate states with a success status, such as connecting, leave the latch alone so
        // the waiter keeps waiting.
        return
      }
      // Released on both success and failure; connectAndDiscover re-checks connected to tell them
      // apart.
      connectionLatch?.countDown()
    }

    override fun onServicesDiscovered(callbackGatt: BluetoothGatt, status: Int) {
      if (callbackGatt !== gatt) return
      serviceStatus.set(status)
      servicesReady = status == BluetoothGatt.GATT_SUCCESS
      servicesLatch?.countDown()
    }

    override fun onDescriptorWrite(
      callbackGatt: BluetoothGatt,
      descriptor: BluetoothGattDescriptor,
      status: Int
    ) {
      if (callbackGatt !== gatt || descriptor !== pendingDescriptor) return
      descriptorStatus.set(status)
      descriptorLatch?.countDown()
    }

    // The deprecated overload reads the value from the characteristic and serves pre-API-33
    // Android. The newer overload receives the value directly, and both feed offerNotification.
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(
      callbackGatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic
    ) {
      val value = characteristic.value ?: return
      offerNotification(callbackGatt, characteristic, value)
    }

    override fun onCharacteristicChanged(
      callbackGatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      value: ByteArray
    ) {
      offerNotification(callbackGatt, characteristic, value)
    }

    override fun onCharacteristicWrite(
      callbackGatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      status: Int
    ) {
      if (callbackGatt !== gatt || characteristic !== pendingWrite) return
      writeStatus.set(status)
      writeLatch?.countDown()
    }
  }

  private fun offerNotification(
    callbackGatt: BluetoothGatt,
    characteristic: BluetoothGattCharacteristic,
    value: ByteArray
  ) {
    // Matches on the characteristic UUID and its service UUID rather than identity. Notifications
    // that arrive before a candidate is selected are dropped.
    val target = notifyCharacteristic ?: return
    if (callbackGatt === gatt &&
      characteristic.uuid == target.uuid &&
      characteristic.service?.uuid == target.service?.uuid
    ) {
      // Copied so later changes to the passed array cannot alter the queued chunk.
      responseChunks.offer(value.copyOf())
    }
  }

  fun requirePermissions() {
    // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so earlier versions skip
    // the check.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    val granted = ContextCompat.checkSelfPermission(
      context,
      Manifest.permission.BLUETOOTH_CONNECT
    ) == PackageManager.PERMISSION_GRANTED
    if (!granted) throw IllegalStateException("Permissão para conectar ao Bluetooth não foi concedida.")
  }

  @SuppressLint("MissingPermission")
  @Throws(InterruptedException::class)
  override fun connectAndDiscover(address: String, autoConnect: Boolean) {
    requirePermissions()
    // Reuses a live link only when the address matches case-insensitively and services are already
    // discovered; any other state is torn down by close first.
    if (isConnected && currentAddress.equals(address, true) && servicesReady) return
    close()
    try {
      val bluetoothAdapter = adapter
        ?: throw IllegalStateException("Bluetooth não está disponível neste aparelho.")
      if (!bluetoothAdapter.isEnabled) throw IllegalStateException("Ative o Bluetooth para conectar ao adaptador.")
      val device = bluetoothAdapter.getRemoteDevice(address)
      // Failure to cancel a running scan is ignored.
      runCatching { bluetoothAdapter.cancelDiscovery() }
      currentAddress = address
      // The latch and status are prepared before connectGatt so that a callback arriving
      // immediately is not lost.
      connectionLatch = CountDownLatch(1)
      connectionStatus.set(BluetoothGatt.GATT_SUCCESS)
      // TRANSPORT_LE forces the LE transport on dual-mode devices.
      gatt = device.connectGatt(
        context,
        autoConnect,
        callback,
        BluetoothDevice.TRANSPORT_LE
      ) ?: throw IllegalStateException("O Android não abriu a conexão BLE.")
      // await returns false on timeout. A released latch with connected still false means the
      // callback reported a failure, or close woke this thread.
      if (!connectionLatch!!.await(CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS) || !connected) {
        throw IllegalStateException("Tempo limite ao conectar ao adaptador OBD-II (status ${connectionStatus.get()}).")
      }
      try {
        // A 120 ms pause separates the connection from the priority request and service discovery.
        Thread.sleep(GATT_SETTLE_AFTER_CONNECT_MS)
      } catch (exception: InterruptedException) {
        // Restores the interrupt flag before converting the interruption into an
        // IllegalStateException.
        Thread.currentThread().interrupt()
        throw IllegalStateException("A conexão BLE foi interrompida pelo Android.", exception)
      }
      runCatching {
        gatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
      }
      servicesLatch = CountDownLatch(1)
      serviceStatus.set(BluetoothGatt.GATT_SUCCESS)
      // A false result means discovery never started, so no callback would ever release the latch.
      if (gatt?.discoverServices() != true) {
        throw IllegalStateException("O Android não iniciou a descoberta GATT.")
      }
      if (!servicesLatch!!.await(SERVICE_TIMEOUT_SECONDS, TimeUnit.SECONDS) || !servicesReady) {
        throw IllegalStateException("Os serviços BLE do adaptador não foram descobertos (status ${serviceStatus.get()}).")
      }
    } catch (exception: Throwable) {
      close()
      throw exception
    } finally {
      // Clearing the latches means late callbacks only update status fields.
      connectionLatch = null
      servicesLatch = null
    }
  }

  @SuppressLint("MissingPermission")
  override fun deviceName(): String = try {
    // A blank name is treated like a missing one, and both fall back to the fixed label.
    gatt?.device?.name?.takeIf { it.isNotBlank() }
  } catch (_: SecurityException) {
    null
  } ?: "Adaptador OBD-II BLE"

  override fun inventory(): JSArray {
    val result = JSArray()
    // Yields an empty array when there is no gatt or discovery has not filled services.
    gatt?.services.orEmpty().forEach { service ->
      val serviceEntry = JSObject()
      serviceEntry.put("uuid", service.uuid.toString())
      val characteristics = JSArray()
      service.characteristics.forEach { characteristic ->
        val characteristicEntry = JSObject()
        characteristicEntry.put("uuid", characteristic.uuid.toString())
        characteristicEntry.put("properties", JSArray(properties(characteristic)))
        characteristics.put(characteristicEntry)
      }
      serviceEntry.put("characteristics", characteristics)
      result.put(serviceEntry)
    }
    return result
  }

  /**
   * Pairs every writable characteristic with every notifiable one in the same service. A
   * characteristic with both properties pairs with itself; a service with 2 writers and 3
   * notifiers yields 6 candidates.
   */
  fun candidates(): List<GattCandidate> {
    val services = gatt?.services.orEmpty()
    val options = mutableListOf<GattCandidate>()
    for (service in services) {
      val writers = service.characteristics.filter {
        (it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
          (it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
      }
      val notifiers = service.characteristics.filter {
        (it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ||
          (it.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
      }
      for (write in writers) {
        for (notify in notifiers) {
          options.add(GattCandidate(service, write, notify))
        }
      }
    }
    return options
  }

  override fun candidateCount(): Int = candidates().size

  @SuppressLint("MissingPermission")
  override fun selectWorkingChannel(
    knownServiceUuid: String?,
    knownWriteUuid: String?,
    knownNotifyUuid: String?,
    progress: (String) -> Unit
  ): ElmFrame {
    // Puts the exact known service/write/notify triple first, then pairs whose write and notify
    // UUIDs match. sortedWith is stable, so ties keep discovery order.
    val ordered = candidates().sortedWith(
      compareByDescending<GattCandidate> {
        it.service.uuid.toString().equals(knownServiceUuid, true) &&
          it.write.uuid.toString().equals(knownWriteUuid, true) &&
          it.notify.uuid.toString().equals(knownNotifyUuid, true)
      }.thenByDescending { it.write.uuid == it.notify.uuid }
    )
    if (ordered.isEmpty()) {
      throw IllegalStateException("Nenhum canal GATT de escrita e notificação foi encontrado. Use o OBD Lab para exportar o inventário.")
    }
    var lastError: Throwable? = null
    ordered.forEachIndexed { index, candidate ->
      progress("Validando canal GATT ${index + 1} de ${ordered.size}.")
      try {
        // Set before enabling notifications, because offerNotification and exchange read these
        // fields.
        writeCharacteristic = candidate.write
        notifyCharacteristic = candidate.notify
        enableNotifications(candidate.notify)
        // forEachIndexed is inline, so this return exits selectWorkingChannel with the handshake
        // frame.
        return ElmHandshake.identify(
          exchange = ::exchange,
          onWake = {
            progress("Canal aberto. Despertando o adaptador ELM327 antes de validar novamente.")
          }
        )
      } catch (exception: Throwable) {
        // Only the last failure is kept. The pair's notifications are switched off and the fields
        // cleared so the next candidate starts clean.
        lastError = exception
        disableNotifications(candidate.notify)
        writeCharacteristic = null
        notifyCharacteristic = null
      }
    }
    throw IllegalStateException(
      "O adaptador não respondeu ao handshake ELM327. ${lastError?.message.orEmpty()}".trim(),
      lastError
    )
  }

  @SuppressLint("MissingPermission")
  @Synchronized
  override fun exchange(commandValue: String, timeoutMs: Long): ElmFrame {
    val safeCommand = ElmProtocol.requireReadOnlyCommand(commandValue)
    val activeGatt = gatt ?: throw IllegalStateException("Canal BLE não conectado.")
    val characteristic = writeCharacteristic
      ?: throw IllegalStateException("Canal de escrita ELM327 indisponível.")
    if (!isConnected) throw IllegalStateException("O adaptador Bluetooth foi desconectado.")
    responseChunks.clear()
    // The command is terminated with a carriage return and sent as ASCII bytes.
    val encoded = "$safeCommand\r".toByteArray(StandardCharsets.US_ASCII)
    // Write-without-response is preferred when offered; in that case no write confirmation is
    // awaited.
    val writeType = if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
      BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
    } else {
      BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
    }
    writeStatus.set(BluetoothGatt.GATT_SUCCESS)
    // The pending write and its latch are set before the write starts, so a fast callback cannot
    // arrive before anyone is waiting.
    if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
      pendingWrite = characteristic
      writeLatch = CountDownLatch(1)
    }
    try {
      // API 33+ returns an int status; older versions stage the value on the characteristic and
      // return a boolean.
      val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        activeGatt.writeCharacteristic(
          characteristic,
          encoded,
          writeType
        ) == BluetoothGatt.GATT_SUCCESS
      } else {
        @Suppress("DEPRECATION")
        run {
          characteristic.writeType = writeType
          characteristic.value = encoded
          activeGatt.writeCharacteristic(characteristic)
        }
      }
      if (!started) throw IllegalStateException("Falha ao enviar $safeCommand ao adaptador.")
      if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
        val confirmed = writeLatch!!.await(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        if (!confirmed) {
          throw IllegalStateException("Tempo limite ao escrever $safeCommand no adaptador.")
        }
        // close also counts this latch down, so a confirmed wait can still mean the link was
        // dropped or replaced.
        if (!isConnected || gatt !== activeGatt) {
          throw IllegalStateException("O adaptador Bluetooth foi desconectado durante a escrita $safeCommand.")
        }
        if (writeStatus.get() != BluetoothGatt.GATT_SUCCESS) {
          throw IllegalStateException("O adaptador recusou a escrita $safeCommand (status ${writeStatus.get()}).")
        }
      }
    } finally {
      pendingWrite = null
      writeLatch = null
    }

    // The deadline starts after the write completes; each poll waits at most 250 ms, so a 1000 ms
    // timeout takes up to four slices and a disconnect is noticed within about one slice.
    val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
    val buffer = StringBuilder()
    while (System.nanoTime() < deadline) {
      if (!isConnected || gatt !== activeGatt) {
        throw IllegalStateException("O adaptador Bluetooth foi desconectado durante a leitura $safeCommand.")
      }
      val remaining = deadline - System.nanoTime()
      val chunk = responseChunks.poll(
        minOf(remaining, TimeUnit.MILLISECONDS.toNanos(RESPONSE_POLL_INTERVAL_MS)),
        TimeUnit.NANOSECONDS
      ) ?: continue
      // Chunks are decoded one by one and appended. The reply counts as complete once a '>'
      // appears anywhere, and the whole buffer goes to the parser.
      buffer.append(String(chunk, StandardCharsets.US_ASCII))
      if (buffer.contains(">")) return ElmProtocol.parse(safeCommand, buffer.toString())
    }
    throw IllegalStateException("Tempo limite aguardando resposta para $safeCommand.")
  }

  @SuppressLint("MissingPermission")
  override fun close() {
    // State is cleared before the latches are released, so every woken waiter sees connected false
    // or a replaced gatt and throws. Calling close repeatedly is harmless.
    val previousGatt = gatt
    gatt = null
    connected = false
    servicesReady = false
    writeCharacteristic = null
    notifyCharacteristic = null
    pendingDescriptor = null
    pendingWrite = null
    responseChunks.clear()
    connectionLatch?.countDown()
    servicesLatch?.countDown()
    descriptorLatch?.countDown()
    writeLatch?.countDown()
    connectionLatch = null
    servicesLatch = null
    descriptorLatch = null
    writeLatch = null
    // disconnect and close sit in separate try blocks so close still runs if disconnect throws.
    if (previousGatt != null) {
      try {
        previousGatt.disconnect()
      } catch (_: Exception) {
      }
    }
    if (previousGatt != null) {
      try {
        previousGatt.close()
      } catch (_: Exception) {
      }
    }
  }

  @SuppressLint("MissingPermission")
  private fun enableNotifications(characteristic: BluetoothGattCharacteristic) {
    val activeGatt = gatt ?: throw IllegalStateException("Canal BLE não conectado.")
    val notificationEnabled = activeGatt.setCharacteristicNotification(characteristic, true)
    if (!notificationEnabled) {
      throw IllegalStateException("O Android não habilitou notificações no canal ${characteristic.uuid}.")
    }
    // Without a configuration descriptor, only the local notification flag is set and no write is
    // awaited.
    val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) ?: return
    // Indications are chosen whenever the characteristic supports them, otherwise notifications.
    val value = if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
      BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
    } else {
      BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
    }
    pendingDescriptor = descriptor
    descriptorLatch = CountDownLatch(1)
    descriptorStatus.set(BluetoothGatt.GATT_SUCCESS)
    try {
      val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        activeGatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
      } else {
        @Suppress("DEPRECATION")
        run {
          descriptor.value = value
          activeGatt.writeDescriptor(descriptor)
        }
      }
      // Short-circuits, so no wait happens when the write never started.
      val confirmed = started && descriptorLatch!!.await(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
      if (!confirmed) {
        throw IllegalStateException("Não foi possível habilitar notificações no canal ${characteristic.uuid}.")
      }
      if (descriptorStatus.get() != BluetoothGatt.GATT_SUCCESS) {
        throw IllegalStateException("O descritor de notificação foi recusado (status ${descriptorStatus.get()}).")
      }
    } finally {
      pendingDescriptor = null
      descriptorLatch = null
    }
  }

  @SuppressLint("MissingPermission")
  private fun disableNotifications(characteristic: BluetoothGattCharacteristic) {
    try {
      gatt?.setCharacteristicNotification(characteristic, false)
    } catch (_: Exception) {
    }
  }

  /**
   * Maps property bits to names in a fixed order; WRITE plus NOTIFY gives ["write", "notify"].
   */
  private fun properties(characteristic: BluetoothGattCharacteristic): List<String> {
    val values = mutableListOf<String>()
    if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0) values.add("read")
    if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) values.add("write")
    if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) values.add("writeWithoutResponse")
    if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) values.add("notify")
    if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) values.add("indicate")
    return values
  }

  companion object {
    /**
     * The standard Client Characteristic Configuration descriptor, written to enable notifications
     * or indications.
     */
    private val CLIENT_CHARACTERISTIC_CONFIG: UUID =
      UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    /**
     * Connection, discovery and write-confirmation waits are in seconds; the settle pause and the
     * poll slice are in milliseconds.
     */
    private const val CONNECTION_TIMEOUT_SECONDS = 15L
    private const val SERVICE_TIMEOUT_SECONDS = 12L
    private const val GATT_SETTLE_AFTER_CONNECT_MS = 120L
    private const val WRITE_TIMEOUT_SECONDS = 5L
    private const val EXCHANGE_TIMEOUT_MS = 5_500L
    private const val RESPONSE_POLL_INTERVAL_MS = 250L
  }
}
