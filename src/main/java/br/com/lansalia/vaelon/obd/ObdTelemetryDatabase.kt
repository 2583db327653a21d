/*
 * Keeps ELM command frames and GPS fixes in a local SQLite database and returns them as Capacitor
 * JSObjects or typed records. Writers call insert or insertLocation, which append rows under
 * AUTOINCREMENT ids that keep growing; readers either page forward with drain or drainLocations,
 * passing the returned lastId back as the next afterId, or fetch the newest row with the latest
 * methods. Every data method is @Synchronized on the instance, so inserts, reads and the pruning
 * that inserts trigger do not interleave within one helper. Pruning runs from inside the inserts
 * and trims both tables by age and by row count.
 */
package br.com.lansalia.vaelon.obd

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class ObdTelemetryDatabase(context: Context) : SQLiteOpenHelper(
  context,
  DATABASE_NAME,
  null,
  DATABASE_VERSION
) {
  override fun onConfigure(db: SQLiteDatabase) {
    super.onConfigure(db)
    // onConfigure runs on each open before onCreate or onUpgrade, so write-ahead logging is set up
    // before any schema work or query.
    db.enableWriteAheadLogging()
  }

  override fun onCreate(db: SQLiteDatabase) {
    // lines_json and payload_lines_json hold JSON string arrays, and background holds 0 or 1;
    // fresh installs get source and background directly, while the v3 upgrade adds them with
    // defaults.
    db.execSQL(
      """
      CREATE TABLE readings (
          id INTEGER PRIMARY KEY AUTOINCREMENT,
          captured_at TEXT NOT NULL,
          command TEXT NOT NULL,
          raw TEXT NOT NULL,
          lines_json TEXT NOT NULL,
          payload_lines_json TEXT NOT NULL,
          status TEXT NOT NULL,
          source TEXT NOT NULL,
          background INTEGER NOT NULL
      )
      """.trimIndent()
    )
    // Serves the captured_at range delete in prune.
    db.execSQL("CREATE INDEX idx_readings_captured_at ON readings(captured_at)")
    // Matches latestReading's "command = ? ORDER BY id DESC LIMIT 1" lookup.
    db.execSQL("CREATE INDEX idx_readings_command_id ON readings(command, id)")
    createLocationTable(db)
  }

  /**
   * Each step is gated on oldVersion alone, so a v1 database runs all three steps in order and a
   * v3 database runs only the last.
   */
  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    if (oldVersion < 2) db.execSQL("CREATE INDEX IF NOT EXISTS idx_readings_command_id ON readings(command, id)")
    // Linhas pré-existentes recebem os valores default das novas colunas.
    if (oldVersion < 3) {
      db.execSQL("ALTER TABLE readings ADD COLUMN source TEXT NOT NULL DEFAULT 'direct'")
      db.execSQL("ALTER TABLE readings ADD COLUMN background INTEGER NOT NULL DEFAULT 0")
    }
    // createLocationTable uses IF NOT EXISTS, so sharing it with onCreate cannot clash.
    if (oldVersion < 4) createLocationTable(db)
  }

  /**
   * capturedAt defaults to the current UTC instant as an ISO-8601 string; insertOrThrow raises an
   * exception on failure instead of returning -1.
   */
  @Synchronized
  fun insert(
    command: String,
    frame: ElmFrame,
    capturedAt: String = Instant.now().toString(),
    source: String = "direct",
    background: Boolean = false
  ): Long {
    val values = ContentValues().apply {
      put("captured_at", capturedAt)
      put("command", command)
      put("raw", frame.raw)
      put("lines_json", JSONArray(frame.lines).toString())
      put("payload_lines_json", JSONArray(frame.payloadLines).toString())
      put("status", frame.status)
      put("source", source)
      put("background", if (background) 1 else 0)
    }
    val rowId = writableDatabase.insertOrThrow("readings", null, values)
    // Ids 500, 1000, 1500… trigger a prune of both tables, while 501 through 999 skip it.
    if (rowId % PRUNE_INTERVAL == 0L) prune()
    return rowId
  }

  /**
   * Clamps limit to 1..2000 (0 becomes 1, 5000 becomes 2000) and returns rows with id > afterId in
   * ascending order; lastId stays afterId when nothing matches, so afterId -5 with no rows returns
   * -5.
   */
  @Synchronized
  fun drain(afterId: Long, limit: Int): JSObject {
    val boundedLimit = limit.coerceIn(1, 2000)
    val readings = JSArray()
    var lastId = afterId
    readableDatabase.query(
      "readings",
      arrayOf(
        "id",
        "captured_at",
        "command",
        "raw",
        "lines_json",
        "payload_lines_json",
        "status",
        "source",
        "background"
      ),
      "id > ?",
      arrayOf(afterId.coerceAtLeast(0L).toString()),
      null,
      null,
      "id ASC",
      boundedLimit.toString()
    ).use { cursor ->
      while (cursor.moveToNext()) {
        // Updated per row, so after the loop it holds the highest id returned and is the next
        // page's starting point.
        lastId = cursor.getLong(0)
        readings.put(
          JSObject().apply {
            put("rowId", lastId)
            put("capturedAt", cursor.getString(1))
            put("command", cursor.getString(2))
            put("raw", cursor.getString(3))
            // Parses the stored JSON text back into an array rather than returning it as a string.
            put("lines", JSArray(cursor.getString(4)))
            put("payloadLines", JSArray(cursor.getString(5)))
            put("status", cursor.getString(6))
            put("source", cursor.getString(7))
            // The stored 0/1 flag becomes a boolean.
            put("background", cursor.getInt(8) == 1)
          }
        )
      }
    }
    return JSObject().apply {
      put("readings", readings)
      put("lastId", lastId)
    }
  }

  /**
   * Drops the capture time and returns only the frame, or null when the command has no row.
   */
  @Synchronized
  @Throws(JSONException::class)
  fun latest(command: String): ElmFrame? = latestReading(command)?.frame

  /**
   * "Newest" means highest id, not latest captured_at, so a row inserted last with an older
   * caller-supplied timestamp still wins.
   */
  @Synchronized
  @Throws(JSONException::class)
  fun latestReading(command: String): StoredElmReading? {
    // The return null inside use is a non-local return from the inline block, so the cursor is
    // still closed.
    return readableDatabase.query(
      "readings",
      arrayOf("captured_at", "raw", "lines_json", "payload_lines_json", "status"),
      "command = ?",
      arrayOf(command),
      null,
      null,
      "id DESC",
      "1"
    ).use { cursor ->
      if (!cursor.moveToFirst()) return null
      StoredElmReading(
        capturedAt = cursor.getString(0),
        frame = ElmFrame(
          raw = cursor.getString(1),
          lines = cursor.getString(2).jsonStrings(),
          payloadLines = cursor.getString(3).jsonStrings(),
          status = cursor.getString(4)
        )
      )
    }
  }

  /**
   * Nullable altitude, heading and speed are stored as SQL NULL; the returned object echoes the
   * stored row with its new rowId and a fixed source of "device-gps", which has no column.
   */
  @Synchronized
  fun insertLocation(
    ownerId: String,
    vehicleFingerprint: String,
    capturedAt: String,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Double,
    altitudeMeters: Double?,
    headingDegrees: Double?,
    speedKmh: Double?,
    provider: String,
    background: Boolean
  ): JSObject {
    val values = ContentValues().apply {
      put("owner_id", ownerId)
      put("vehicle_fingerprint", vehicleFingerprint)
      put("captured_at", capturedAt)
      put("latitude", latitude)
      put("longitude", longitude)
      put("accuracy_meters", accuracyMeters)
      // With a value, let yields Unit, so the elvis branch is skipped; only null reaches putNull.
      altitudeMeters?.let { put("altitude_meters", it) } ?: putNull("altitude_meters")
      headingDegrees?.let { put("heading_degrees", it) } ?: putNull("heading_degrees")
      speedKmh?.let { put("speed_kmh", it) } ?: putNull("speed_kmh")
      put("provider", provider)
      put("background", if (background) 1 else 0)
    }
    val rowId = writableDatabase.insertOrThrow("location_readings", null, values)
    // Location ids form their own sequence, so every 500th location row also prunes both tables.
    if (rowId % PRUNE_INTERVAL == 0L) prune()
    return JSObject().apply {
      put("rowId", rowId)
      put("ownerId", ownerId)
      put("vehicleFingerprint", vehicleFingerprint)
      put("capturedAt", capturedAt)
      put("latitude", latitude)
      put("longitude", longitude)
      put("accuracyMeters", accuracyMeters)
      // JSONObject.NULL keeps the key present with a JSON null.
      put("altitudeMeters", altitudeMeters ?: JSONObject.NULL)
      put("headingDegrees", headingDegrees ?: JSONObject.NULL)
      put("speedKmh", speedKmh ?: JSONObject.NULL)
      put("source", "device-gps")
      put("provider", provider)
      put("background", background)
    }
  }

  /**
   * Pages like drain but only within one owner and vehicle pair; lastId is the last matched id, so
   * rows of other vehicles lying between are skipped and never revisited.
   */
  @Synchronized
  fun drainLocations(
    afterId: Long,
    ownerId: String,
    vehicleFingerprint: String,
    limit: Int
  ): JSObject {
    val boundedLimit = limit.coerceIn(1, 2000)
    val locations = JSArray()
    var lastId = afterId
    readableDatabase.query(
      "location_readings",
      arrayOf(
        "id",
        "captured_at",
        "latitude",
        "longitude",
        "accuracy_meters",
        "altitude_meters",
        "heading_degrees",
        "speed_kmh",
        "provider",
        "background"
      ),
      "id > ? AND owner_id = ? AND vehicle_fingerprint = ?",
      arrayOf(afterId.coerceAtLeast(0L).toString(), ownerId, vehicleFingerprint),
      null,
      null,
      "id ASC",
      boundedLimit.toString()
    ).use { cursor ->
      while (cursor.moveToNext()) {
        lastId = cursor.getLong(0)
        locations.put(
          JSObject().apply {
            put("rowId", lastId)
            // Taken from the arguments, which equal the stored values because of the filter.
            put("ownerId", ownerId)
            put("vehicleFingerprint", vehicleFingerprint)
            put("capturedAt", cursor.getString(1))
            put("latitude", cursor.getDouble(2))
            put("longitude", cursor.getDouble(3))
            put("accuracyMeters", cursor.getDouble(4))
            // getDouble does not report NULL, so isNull is checked first to keep a missing
            // altitude as JSON null.
            put("altitudeMeters", if (cursor.isNull(5)) JSONObject.NULL else cursor.getDouble(5))
            put("headingDegrees", if (cursor.isNull(6)) JSONObject.NULL else cursor.getDouble(6))
            put("speedKmh", if (cursor.isNull(7)) JSONObject.NULL else cursor.getDouble(7))
            put("source", "device-gps")
            put("provider", cursor.getString(8))
            put("background", cursor.getInt(9) == 1)
          }
        )
      }
    }
    return JSObject().apply {
      put("locations", locations)
      put("lastId", lastId)
    }
  }

  /**
   * Picks the highest id for the pair and omits provider and background; returns null when the
   * pair has no rows.
   */
  @Synchronized
  fun latestLocation(ownerId: String, vehicleFingerprint: String): StoredVehicleLocation? {
    return readableDatabase.query(
      "location_readings",
      arrayOf(
        "captured_at",
        "latitude",
        "longitude",
        "accuracy_meters",
        "altitude_meters",
        "heading_degrees",
        "speed_kmh"
      ),
      "owner_id = ? AND vehicle_fingerprint = ?",
      arrayOf(ownerId, vehicleFingerprint),
      null,
      null,
      "id DESC",
      "1"
    ).use { cursor ->
      if (!cursor.moveToFirst()) return null
      StoredVehicleLocation(
        capturedAt = cursor.getString(0),
        latitude = cursor.getDouble(1),
        longitude = cursor.getDouble(2),
        accuracyMeters = cursor.getDouble(3),
        altitudeMeters = if (cursor.isNull(4)) null else cursor.getDouble(4),
        headingDegrees = if (cursor.isNull(5)) null else cursor.getDouble(5),
        speedKmh = if (cursor.isNull(6)) null else cursor.getDouble(6)
      )
    }
  }

  /**
   * Deletes rows but leaves the AUTOINCREMENT counters, so new ids continue above every id already
   * drained.
   */
  @Synchronized
  fun clearAll() {
    writableDatabase.delete("readings", null, null)
    writableDatabase.delete("location_readings", null, null)
  }

  /**
   * Not synchronized itself; it runs only from the synchronized inserts, which already hold the
   * lock.
   */
  private fun prune() {
    // captured_at is compared as text, so age ordering holds only for values in this same
    // Instant.toString format.
    val cutoff = Instant.now().minusSeconds(RETENTION_SECONDS).toString()
    writableDatabase.delete("readings", "captured_at < ?", arrayOf(cutoff))
    writableDatabase.delete("location_readings", "captured_at < ?", arrayOf(cutoff))
    // Keeps the newest MAX_ROWS ids; with 100,300 rows left after the age pass, the 300 lowest ids
    // are deleted.
    writableDatabase.execSQL(
      "DELETE FROM readings WHERE id NOT IN (SELECT id FROM readings ORDER BY id DESC LIMIT $MAX_ROWS)"
    )
    writableDatabase.execSQL(
      "DELETE FROM location_readings WHERE id NOT IN " +
        "(SELECT id FROM location_readings ORDER BY id DESC LIMIT $MAX_LOCATION_ROWS)"
    )
  }

  /**
   * The identity index fits the owner, vehicle and id queries, and the captured_at index serves
   * the age delete in prune.
   */
  private fun createLocationTable(db: SQLiteDatabase) {
    db.execSQL(
      """
      CREATE TABLE IF NOT EXISTS location_readings (
          id INTEGER PRIMARY KEY AUTOINCREMENT,
          owner_id TEXT NOT NULL,
          vehicle_fingerprint TEXT NOT NULL,
          captured_at TEXT NOT NULL,
          latitude REAL NOT NULL,
          longitude REAL NOT NULL,
          accuracy_meters REAL NOT NULL,
          altitude_meters REAL,
          heading_degrees REAL,
          speed_kmh REAL,
          provider TEXT NOT NULL,
          background INTEGER NOT NULL
      )
      """.trimIndent()
    )
    db.execSQL(
      "CREATE INDEX IF NOT EXISTS idx_location_identity_id " +
        "ON location_readings(owner_id, vehicle_fingerprint, id)"
    )
    db.execSQL("CREATE INDEX IF NOT EXISTS idx_location_captured_at ON location_readings(captured_at)")
  }

  @Throws(JSONException::class)
  private fun String.jsonStrings(): List<String> {
    val array = JSONArray(this)
    return List(array.length()) { index -> array.optString(index) }
  }

  companion object {
    private const val DATABASE_NAME = "vaelon_obd_native.db"

    // v3 -> v4: tabela location_readings indexada por identidade do veículo.
    // v2 -> v3: colunas `source`/`background` em `readings`.
    private const val DATABASE_VERSION = 4
    /**
     * Count caps checked only when prune runs, so a table can grow past them between runs.
     */
    private const val MAX_ROWS = 100_000
    private const val MAX_LOCATION_ROWS = 50_000
    /**
     * 30 × 24 × 60 × 60 = 2,592,000 seconds, or 30 days.
     */
    private const val RETENTION_SECONDS = 30L * 24L * 60L * 60L

    // Pruning por idade (RETENTION_SECONDS) e por contagem, executado a cada 500 inserts
    // (checagem de `id % 500 == 0`), não em todo insert.
    private const val PRUNE_INTERVAL = 500L
  }
}
