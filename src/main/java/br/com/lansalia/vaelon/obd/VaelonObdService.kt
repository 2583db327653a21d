package br.com.lansalia.vaelon.obd

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import br.com.lansalia.vaelon.R
import br.com.lansalia.vaelon.car.CarExperienceSignals
import br.com.lansalia.vaelon.car.ObdRuntimeState
import br.com.lansalia.vaelon.location.CurrentDeviceLocationResolver
import br.com.lansalia.vaelon.location.CurrentLocationCapture
import br.com.lansalia.vaelon.location.CurrentLocationFailure
import br.com.lansalia.vaelon.wakeword.WakeWordBackgroundState

import com.getcapacitor.JSObject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Foreground service that owns the OBD engine and its database. Blocking engine work runs on one
 * worker thread, so operations never overlap. Each callback receives (result, message) on that
 * thread; a null message means success.
 */
class VaelonObdService : Service() {
  inner class LocalBinder : Binder() {
    fun service(): VaelonObdService = this@VaelonObdService
  }

  private val binder = LocalBinder()
  private val worker = Executors.newSingleThreadScheduledExecutor()
  private lateinit var database: ObdTelemetryDatabase
  private lateinit var engine: VaelonObdEngine

  /**
   * Receives (event, data) for "progress", "disconnected" and "reading"; set by the plugin.
   */
  @Volatile
  var listener: ((String, JSObject) -> Unit)? = null

  /**
   * One of "idle", "connecting", "connected" or "recovering", as the car screens read it.
   */
  @Volatile
  private var phase = PHASE_IDLE
  private var polling = false

  override fun onCreate() {
    super.onCreate()
    createNotificationChannel()
    database = ObdTelemetryDatabase(applicationContext)
    engine = VaelonObdEngine(
      applicationContext,
      database,
      progress = { stage, message ->
        listener?.invoke("progress", JSObject().put("stage", stage).put("message", message))
      },
      disconnected = ::onDisconnected
    )
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Every start, whatever its action, must reach the foreground within a few seconds; without
    // the Bluetooth permission the connected-device type is refused and the service stops.
    val foreground = runCatching {
      ServiceCompat.startForeground(
        this,
        NOTIFICATION_ID,
        notification(),
        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
      )
    }.isSuccess
    when {
      !foreground -> stopSelf()
      phase != PHASE_IDLE -> Unit
      intent?.action == ACTION_RECONNECT && engine.canReconnect ->
        connect(PHASE_CONNECTING, { _, _ -> }) { engine.reconnect() }
      else -> leaveForeground()
    }
    return Service.START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder = binder

  fun status(callback: (JSObject?, String?) -> Unit) = respond(callback) {
    JSObject()
      .put("supported", engine.isSupported)
      .put("connected", engine.isConnected)
      .put("canReconnect", engine.canReconnect)
      .put("autoReconnect", engine.shouldAutoReconnect)
      .put("lastDeviceAddress", engine.lastDeviceAddress ?: JSONObject.NULL)
      .put("profile", engine.currentProfile ?: JSONObject.NULL)
  }

  fun inspect(address: String, transport: String, callback: (JSObject?, String?) -> Unit) =
    submit(callback) { engine.inspect(address, transport) }

  fun connect(
    address: String,
    installationId: String,
    browserDeviceKey: String,
    knownProfile: JSONObject?,
    transport: String,
    callback: (JSObject?, String?) -> Unit
  ) = connect(PHASE_CONNECTING, callback) {
    engine.probe(address, installationId, browserDeviceKey, knownProfile, false, transport)
  }

  fun reconnect(callback: (JSObject?, String?) -> Unit) =
    connect(PHASE_CONNECTING, callback) { engine.reconnect() }

  fun connectedSession(callback: (JSObject?, String?) -> Unit) =
    submit(callback) { engine.connectedSessionSnapshot() }

  fun readPid(command: String, callback: (JSObject?, String?) -> Unit) =
    submit(callback) { engine.readPid(command) }

  fun readDiagnostics(callback: (JSObject?, String?) -> Unit) =
    submit(callback) { engine.readDiagnostics() }

  fun drainReadings(afterId: Long, limit: Int, callback: (JSObject?, String?) -> Unit) =
    respond(callback) { engine.drainReadings(afterId, limit) }

  /**
   * The capture blocks the worker for at most its timeout; a failed capture becomes the message.
   */
  fun captureLocation(
    ownerId: String,
    vehicleFingerprint: String,
    callback: (JSObject?, String?) -> Unit
  ) = submit(callback) {
    when (val capture = CurrentDeviceLocationResolver(applicationContext).capture()) {
      is CurrentLocationCapture.Failure -> throw IllegalStateException(failureMessage(capture.reason))
      is CurrentLocationCapture.Success -> with(capture.location) {
        database.insertLocation(
          ownerId,
          vehicleFingerprint,
          capturedAt,
          latitude,
          longitude,
          accuracyMeters,
          altitudeMeters,
          headingDegrees,
          speedKmh,
          provider,
          background = !WakeWordBackgroundState.isAppActive()
        )
      }
    }
  }

  fun drainLocations(
    afterId: Long,
    ownerId: String,
    vehicleFingerprint: String,
    limit: Int,
    callback: (JSObject?, String?) -> Unit
  ) = respond(callback) { database.drainLocations(afterId, ownerId, vehicleFingerprint, limit) }

  fun disconnect(forgetAutoReconnect: Boolean, callback: (JSObject?, String?) -> Unit) =
    submit(callback) {
      engine.disconnect(forgetAutoReconnect)
      settle(PHASE_IDLE, null)
      null
    }

  fun clearLocalData(callback: (JSObject?, String?) -> Unit) = submit(callback) {
    engine.clearLocalData()
    settle(PHASE_IDLE, null)
    null
  }

  /**
   * Runs block at once on the caller's thread, for reads that need no adapter exchange.
   */
  private fun respond(callback: (JSObject?, String?) -> Unit, block: () -> JSObject?) {
    runCatching(block)
      .onSuccess { callback(it, null) }
      .onFailure { callback(null, it.message ?: "Falha na operação OBD.") }
  }

  private fun submit(callback: (JSObject?, String?) -> Unit, block: () -> JSObject?) {
    worker.execute { respond(callback, block) }
  }

  /**
   * The phase is set before queuing, so a RECONNECT start arriving meanwhile leaves it alone. A
   * success starts polling and keeps the service in the foreground; a failure settles on idle.
   */
  private fun connect(
    initialPhase: String,
    callback: (JSObject?, String?) -> Unit,
    block: () -> JSObject
  ) {
    updateState(initialPhase, null)
    submit(callback) {
      try {
        block().also {
          updateState(PHASE_CONNECTED, null)
          startPolling()
          // Android may refuse the start while the app is in the background; the connection
          // stands either way.
          runCatching {
            ContextCompat.startForegroundService(this, Intent(this, VaelonObdService::class.java))
          }
        }
      } catch (error: Throwable) {
        settle(PHASE_IDLE, error.message)
        throw error
      }
    }
  }

  /**
   * Runs on the channel's thread. Only a loss while connected changes the state; a loss during a
   * connection attempt is reported by that attempt.
   */
  private fun onDisconnected(message: String) {
    listener?.invoke("disconnected", JSObject().put("message", message))
    if (phase != PHASE_CONNECTED) return
    if (engine.shouldAutoReconnect) {
      connect(PHASE_RECOVERING, { _, _ -> }) { engine.reconnect() }
    } else {
      settle(PHASE_IDLE, message)
    }
  }

  /**
   * Only one loop runs; it reschedules itself on the worker, so queued operations run between
   * polls, and it ends when the engine is no longer connected.
   */
  private fun startPolling() {
    if (polling) return
    polling = true
    worker.schedule(::pollOnce, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS)
  }

  private fun pollOnce() {
    if (!engine.isConnected) {
      polling = false
      return
    }
    // A failed read is skipped; a lost connection ends the loop on the next turn.
    runCatching {
      engine.pollOne(
        background = !WakeWordBackgroundState.isAppActive(),
        prioritizeLiveMetrics = CarExperienceSignals.isCarHostActive()
      )
    }.getOrNull()?.let { result ->
      listener?.invoke(
        "reading",
        JSObject()
          .put("rowId", result.rowId)
          .put("command", result.command)
          .put("capturedAt", result.capturedAt)
          .put("metricValue", result.metricValue ?: JSONObject.NULL)
          .put("metricUnit", result.metricUnit ?: JSONObject.NULL)
      )
    }
    worker.schedule(::pollOnce, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS)
  }

  private fun updateState(newPhase: String, error: String?) {
    phase = newPhase
    CarExperienceSignals.updateObdState(
      ObdRuntimeState(
        connected = engine.isConnected,
        phase = newPhase,
        deviceName = engine.currentProfile?.optString("deviceName")?.ifBlank { null },
        error = error
      )
    )
  }

  private fun settle(newPhase: String, error: String?) {
    updateState(newPhase, error)
    leaveForeground()
  }

  /**
   * stopSelf only ends the started state; the service lives on while the plugin is bound.
   */
  private fun leaveForeground() {
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private fun failureMessage(reason: CurrentLocationFailure): String =
    when (reason) {
      CurrentLocationFailure.PERMISSION_DENIED -> "Autorize a localização para registrar onde o veículo está."
      CurrentLocationFailure.SERVICES_DISABLED -> "Ative a localização do Android para registrar onde o veículo está."
      CurrentLocationFailure.TIMEOUT -> "O Android não obteve a localização a tempo."
      CurrentLocationFailure.UNAVAILABLE -> "A localização do Android não está disponível."
    }

  private fun createNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
        CHANNEL_ID,
        "Conexão OBD-II",
        NotificationManager.IMPORTANCE_LOW
      ).apply {
        description = "Mostra quando o VÆLON mantém a conexão com o adaptador OBD-II."
        setShowBadge(false)
      }
      getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
  }

  private fun notification(): Notification =
    NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("VÆLON conectado ao veículo")
      .setContentText("Lendo a telemetria do adaptador OBD-II.")
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .build()

  /**
   * close runs after the operations already queued; shutdown lets them finish. The car screens
   * then see the connection gone.
   */
  override fun onDestroy() {
    listener = null
    worker.execute {
      engine.close()
      updateState(PHASE_IDLE, null)
    }
    worker.shutdown()
    super.onDestroy()
  }

  private companion object {
    const val ACTION_RECONNECT = "br.com.lansalia.vaelon.obd.RECONNECT"
    const val CHANNEL_ID = "vaelon_obd_v1"
    const val NOTIFICATION_ID = 3312
    const val POLL_INTERVAL_MS = 250L
    const val PHASE_IDLE = "idle"
    const val PHASE_CONNECTING = "connecting"
    const val PHASE_CONNECTED = "connected"
    const val PHASE_RECOVERING = "recovering"
  }
}
