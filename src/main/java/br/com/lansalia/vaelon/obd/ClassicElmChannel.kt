/*
 * Opens an RFCOMM serial socket to an already-paired Bluetooth device and exchanges text commands
 * with an ELM327 adapter over it. connectAndDiscover checks permission, adapter state and bonding,
 * then tries a secure socket and then an insecure one, bounding each connect with a timeout on a
 * worker thread. exchange clears stale input, writes the command ending in a carriage return, and
 * polls until the '>' prompt or the deadline, then passes the text to ElmProtocol.parse. The
 * intentionalClose flag separates a requested close() from an I/O failure, so onDisconnected fires
 * only for an unexpected drop.
 */
package br.com.lansalia.vaelon.obd

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class ClassicElmChannel(
  private val context: Context,
  private val onDisconnected: (String) -> Unit,
) : ElmChannel {
  private val bluetoothManager = context.getSystemService(BluetoothManager::class.java)
  /**
   * The adapter is read from the manager on every access, so it is null whenever the manager or
   * the adapter is absent.
   */
  private val adapter: BluetoothAdapter? get() = bluetoothManager?.adapter
  private var currentAddress: String? = null
  private var currentName: String? = null
  @Volatile private var socket: BluetoothSocket? = null
  private var input: InputStream? = null
  private var output: OutputStream? = null

  /**
   * Starts true so a failure before any connect attempt reports no disconnect. It is set false
   * when sockets are tried, and set back to true by close() or after an I/O failure.
   */
  @Volatile private var intentionalClose = true

  override val transport: String = "classic"
  override val deviceAddress: String? get() = currentAddress
  override val serviceUuid: String get() = SERIAL_PORT_UUID.toString()
  override val writeUuid: String get() = SERIAL_PORT_UUID.toString()
  override val notifyUuid: String get() = SERIAL_PORT_UUID.toString()

  override val isSupported: Boolean get() =
    adapter != null && context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)

  /**
   * Requires both streams as well as the socket, because closeResources nulls the streams and the
   * socket together.
   */
  override val isConnected: Boolean get() =
    socket?.isConnected == true && input != null && output != null

  override fun connectAndDiscover(address: String, autoConnect: Boolean) {
    requirePermissions()
    // Reconnecting to the same address while connected does nothing, and the address is compared
    // case-insensitively. Any other call tears down the current connection first.
    if (isConnected && currentAddress.equals(address, ignoreCase = true)) return
    close()

    val localAdapter = adapter
      ?: throw IllegalStateException("Bluetooth não está disponível neste aparelho.")
    // A SecurityException is treated the same as Bluetooth being off.
    val enabled = try { localAdapter.isEnabled } catch (_: SecurityException) { false }
    if (!enabled) throw IllegalStateException("Ative o Bluetooth e permita dispositivos próximos para conectar ao adaptador.")

    val device = localAdapter.getRemoteDevice(address)
    // Only bonded devices are accepted. A SecurityException while reading the bond state counts as
    // not bonded.
    val bonded = try { device.bondState == BluetoothDevice.BOND_BONDED } catch (_: SecurityException) { false }
    if (!bonded) throw IllegalStateException("Pareie o adaptador OBD nas configurações do Android antes de conectar.")

    currentAddress = address
    currentName = try {
      device.name?.takeIf { it.isNotBlank() }
    } catch (_: SecurityException) {
      null
    }
    // Any running discovery scan is stopped before connecting, and a failure to stop it is
    // ignored.
    runCatching { localAdapter.cancelDiscovery() }
    intentionalClose = false

    // Try the secure RFCOMM socket first, then fall back to the insecure one.
    val candidates = listOf(
      { device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID) },
      { device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID) },
    )
    // Keeps the failure of the most recently tried candidate, which becomes the final exception's
    // message suffix and cause.
    var lastError: Throwable? = null
    for (builder in candidates) {
      val candidate = try {
        builder()
      } catch (error: Throwable) {
        lastError = error
        continue
      }
      // The socket is published before connecting so that close() on another thread can close a
      // socket that is still connecting.
      socket = candidate
      val opened = runCatching {
        connectWithTimeout(candidate)
        input = candidate.inputStream
        output = candidate.outputStream
      }
      // On success the method returns with the socket, input and output all set.
      if (opened.isSuccess) return
      lastError = opened.exceptionOrNull()
      runCatching { candidate.close() }
      // The field is cleared only if it still points at this candidate, since a concurrent close
      // may already have reset it.
      if (socket === candidate) socket = null
    }
    // Both candidates failed, so state is reset and marked as an intentional close before the
    // combined error is thrown.
    close()
    throw IllegalStateException(
      "O Android não abriu o canal serial do adaptador pareado. ${lastError?.message.orEmpty()}".trim(),
      lastError,
    )
  }

  override fun deviceName(): String = currentName ?: "Adaptador OBD-II pareado"

  override fun inventory(): JSArray = JSArray().apply {
    put(JSObject().apply {
      put("uuid", SERIAL_PORT_UUID.toString())
      put("characteristics", JSArray().apply {
        put(JSObject().apply {
          put("uuid", SERIAL_PORT_UUID.toString())
          put("properties", JSArray(listOf("write", "notify")))
        })
      })
    })
  }

  /**
   * A classic link offers at most one channel: 1 while connected, otherwise 0.
   */
  override fun candidateCount(): Int = if (isConnected) 1 else 0

  /**
   * The known UUIDs are ignored because this transport always uses the fixed serial UUID.
   * Validation is handed to ElmHandshake.identify, with exchange as its send/receive function.
   */
  override fun selectWorkingChannel(
    knownServiceUuid: String?,
    knownWriteUuid: String?,
    knownNotifyUuid: String?,
    progress: (String) -> Unit,
  ): ElmFrame {
    progress("Validando o canal serial do adaptador pareado.")
    return ElmHandshake.identify(
      exchange = ::exchange,
      onWake = { progress("Canal serial aberto. Despertando o adaptador ELM327 antes de validar novamente.") },
    )
  }

  /**
   * Synchronized so concurrent callers cannot interleave their writes and reads on the single
   * serial stream.
   */
  @Synchronized
  override fun exchange(commandValue: String, timeoutMs: Long): ElmFrame {
    val command = ElmProtocol.requireReadOnlyCommand(commandValue)
    val localSocket = socket ?: throw IllegalStateException("Canal Bluetooth clássico não conectado.")
    val localInput = input ?: throw IllegalStateException("Entrada serial do adaptador indisponível.")
    val localOutput = output ?: throw IllegalStateException("Saída serial do adaptador indisponível.")
    if (!localSocket.isConnected) throw IllegalStateException("O adaptador Bluetooth foi desconectado.")

    return try {
      // Leftover bytes from an earlier reply are discarded so they are not parsed as part of this
      // command's response.
      drainPendingInput(localInput)
      localOutput.write("$command\r".toByteArray(StandardCharsets.US_ASCII))
      localOutput.flush()

      // For example, the default timeoutMs of 5500 becomes a deadline 5,500,000,000 ns from now.
      val deadline = System.nanoTime() + timeoutMs * 1_000_000L
      val buffer = ByteArray(512)
      val response = StringBuilder()
      while (System.nanoTime() < deadline) {
        val available = localInput.available()
        // Polling available() with 15 ms sleeps, instead of calling a blocking read, lets the
        // deadline be enforced.
        if (available <= 0) {
          Thread.sleep(15)
          continue
        }
        // Reads no more than is already available, capped at 512 bytes, so the read should not
        // block past the deadline.
        val read = localInput.read(buffer, 0, minOf(buffer.size, available))
        if (read < 0) throw IOException("O canal serial foi encerrado pelo adaptador.")
        response.append(String(buffer, 0, read, StandardCharsets.US_ASCII))
        // The '>' prompt marks the end of the adapter's reply. The whole accumulated text is
        // parsed at once, including bytes that arrived in the same chunk.
        if (response.contains('>')) return ElmProtocol.parse(command, response.toString())
      }
      // A timeout leaves the socket open and does not call onDisconnected, unlike an I/O error.
      throw IllegalStateException("Tempo limite aguardando resposta para $command.")
    } catch (error: IOException) {
      // The flag is read before teardown so that onDisconnected fires only when no close was
      // requested. Setting it to true afterwards stops any later failure from reporting the same
      // drop again.
      val wasIntentional = intentionalClose
      closeResources()
      intentionalClose = true
      if (!wasIntentional) onDisconnected("Bluetooth desconectado do adaptador OBD-II.")
      throw IllegalStateException("A conexão serial com o adaptador foi interrompida.", error)
    } catch (error: InterruptedException) {
      // The interrupt status is restored so callers further up can still see the interruption.
      Thread.currentThread().interrupt()
      throw IllegalStateException("A leitura serial foi interrompida pelo Android.", error)
    }
  }

  override fun close() {
    intentionalClose = true
    closeResources()
  }

  /**
   * Fields are nulled before closing so isConnected and exchange see the disconnected state at
   * once. Errors from each close are ignored so one failure does not skip the others.
   */
  private fun closeResources() {
    val localSocket = socket
    val localInput = input
    val localOutput = output
    input = null
    output = null
    socket = null
    runCatching { localSocket?.close() }
    runCatching { localInput?.close() }
    runCatching { localOutput?.close() }
  }

  /**
   * Bounded by 4,096 bytes and 100 ms so that a continuously sending adapter cannot stall the
   * start of an exchange.
   */
  private fun drainPendingInput(source: InputStream) {
    val sink = ByteArray(256)
    var discarded = 0
    val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(DRAIN_TIMEOUT_MS)
    while (source.available() > 0 && discarded < MAX_DRAIN_BYTES && System.nanoTime() < deadline) {
      val read = source.read(sink, 0, minOf(sink.size, source.available()))
      if (read <= 0) break
      discarded += read
    }
  }

  /**
   * BluetoothSocket.connect blocks, so it runs on a daemon thread while the caller waits up to 15
   * s. On timeout or interrupt the socket is closed to unblock connect(). An ExecutionException is
   * unwrapped into an IOException, and the finally block always cancels the task if unfinished and
   * interrupts the worker.
   */
  private fun connectWithTimeout(candidate: BluetoothSocket) {
    val task = FutureTask { candidate.connect() }
    val worker = Thread(task, "vaelon-obd-rfcomm-connect")
    worker.isDaemon = true
    worker.start()
    try {
      task.get(CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    } catch (error: TimeoutException) {
      runCatching { candidate.close() }
      task.cancel(true)
      throw IOException("Tempo limite ao abrir o canal serial Bluetooth.", error)
    } catch (error: ExecutionException) {
      val cause = error.cause
      throw (cause as? IOException
        ?: IOException(cause?.message ?: "Falha ao abrir o canal serial Bluetooth.", cause))
    } catch (error: InterruptedException) {
      runCatching { candidate.close() }
      task.cancel(true)
      Thread.currentThread().interrupt()
      throw IOException("A conexão serial Bluetooth foi interrompida.", error)
    }
    finally {
      if (!task.isDone) task.cancel(true)
      worker.interrupt()
    }
  }

  private fun requirePermissions() {
    // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so the check is skipped
    // on earlier versions.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    val connect = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
    if (connect != PackageManager.PERMISSION_GRANTED) {
      throw IllegalStateException("Permissão para conectar ao Bluetooth não foi concedida.")
    }
  }

  companion object {
    private val SERIAL_PORT_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    private const val DRAIN_TIMEOUT_MS = 100L
    private const val CONNECTION_TIMEOUT_SECONDS = 15L
    private const val MAX_DRAIN_BYTES = 4_096
  }
}
