/*
 * Produces one location fix, blocking the calling thread for at most a bounded timeout. capture
 * checks permission, location services and the enabled GPS and network providers, then returns the
 * best cached fix that passes currentDeviceLocationSampleIsUsable. Otherwise it registers one
 * listener per provider on a private HandlerThread. The listener publishes the best usable fix
 * through an AtomicReference and releases a latch, which the caller waits on. The listener and
 * thread are torn down on every exit.
 */
package br.com.lansalia.vaelon.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.HandlerThread
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Native, one-shot location capture. The caller receives one bounded result.
 */
class CurrentDeviceLocationResolver(context: Context) {

    private val appContext = context.applicationContext
    private val locationManager = appContext.getSystemService(LocationManager::class.java)

    /**
     * Either fine or coarse permission is enough; capture re-checks this itself, so callers need
     * not call it first.
     */
    fun hasPermission(): Boolean = ContextCompat.checkSelfPermission(
        appContext,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    fun servicesEnabled(): Boolean {
        val manager = locationManager ?: return false
        return LocationManagerCompat.isLocationEnabled(manager)
    }

    @SuppressLint("MissingPermission")
    fun capture(
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        maximumAgeMs: Long = DEFAULT_MAXIMUM_AGE_MS
    ): CurrentLocationCapture {
        if (!hasPermission()) return CurrentLocationCapture.Failure(CurrentLocationFailure.PERMISSION_DENIED)
        val manager = locationManager
            ?: return CurrentLocationCapture.Failure(CurrentLocationFailure.UNAVAILABLE)
        if (!LocationManagerCompat.isLocationEnabled(manager)) {
            return CurrentLocationCapture.Failure(CurrentLocationFailure.SERVICES_DISABLED)
        }

        // Clamps the caller's values: a 500 ms timeout becomes 2000 ms and a 200000 ms age limit
        // becomes 120000 ms, while a negative age becomes 0 and accepts only fixes stamped at the
        // current millisecond.
        val boundedTimeout = timeoutMs.coerceIn(MIN_TIMEOUT_MS, MAX_TIMEOUT_MS)
        val boundedMaximumAge = maximumAgeMs.coerceIn(0L, MAX_MAXIMUM_AGE_MS)
        // A provider whose enabled check throws is treated as disabled.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
        if (providers.isEmpty()) {
            return CurrentLocationCapture.Failure(CurrentLocationFailure.SERVICES_DISABLED)
        }

        val now = System.currentTimeMillis()
        // Among usable cached fixes the smallest accuracy radius wins, and the newer one on a tie;
        // returning here skips live updates entirely.
        providers.mapNotNull { provider ->
            runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
        }
            .filter { location -> locationIsUsable(location, now, boundedMaximumAge) }
            .minWithOrNull(compareBy<Location> { it.accuracy }.thenByDescending { it.time })
            ?.let { location ->
            return CurrentLocationCapture.Success(location.toCurrentDeviceLocation())
        }

        val thread = HandlerThread("vaelon-current-location").apply { start() }
        // Written on the looper thread and read by the caller after the wait.
        val accepted = AtomicReference<Location?>()
        // Released by the first accepted fix; later, better fixes can still replace the held one
        // before the caller reads it.
        val completed = CountDownLatch(1)
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (!locationIsUsable(location, System.currentTimeMillis(), boundedMaximumAge)) return

                // Compare-and-set loop: if the held fix changed in between, the comparison is
                // redone against the new value so a worse fix never overwrites a better one.
                while (true) {
                    val current = accepted.get()
                    if (current != null && !isBetterLocation(location, current)) return
                    if (accepted.compareAndSet(current, location)) {
                        completed.countDown()
                        return
                    }
                }
            }

            @Deprecated("Kept for Android 7-9 LocationListener compatibility")
            override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) = Unit
            override fun onProviderEnabled(provider: String) = Unit
            override fun onProviderDisabled(provider: String) = Unit
        }

        try {
            var requested = false
            // Each provider is tried separately so one failing registration does not stop the
            // others; zero interval and distance ask for every update.
            providers.forEach { provider ->
                try {
                    manager.requestLocationUpdates(provider, 0L, 0f, listener, thread.looper)
                    requested = true
                } catch (_: Throwable) {
                    // Another enabled provider may still satisfy the request.
                }
            }
            if (!requested) return CurrentLocationCapture.Failure(CurrentLocationFailure.UNAVAILABLE)

            try {
                // The result of await is ignored; a timeout shows up as the held fix still being
                // null.
                completed.await(boundedTimeout, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag for the caller; an interrupted wait then reports
                // whatever fix is already held, or TIMEOUT.
                Thread.currentThread().interrupt()
            }

            val location = accepted.get()
                ?: return CurrentLocationCapture.Failure(CurrentLocationFailure.TIMEOUT)
            return CurrentLocationCapture.Success(location.toCurrentDeviceLocation())
        } finally {
            // Listener cleanup must never mask the captured coordinate or primary failure.
            try {
                manager.removeUpdates(listener)
            } catch (_: Throwable) {
                // Cleanup failures are ignored.
            }
            // Stops the looper thread, which was started for this call only.
            thread.quitSafely()
        }
    }

    // Cached and live fixes use the same boundary so validation cannot diverge
    // between paths. NaN/Infinity are rejected.
    private fun locationIsUsable(location: Location, nowMs: Long, maximumAgeMs: Long): Boolean =
        currentDeviceLocationSampleIsUsable(
            capturedAtMs = location.time,
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyMeters = location.accuracy.toDouble(),
            nowMs = nowMs,
            maximumAgeMs = maximumAgeMs
        )

    /**
     * Lower accuracy in metres is better; equal accuracy prefers the later timestamp, matching the
     * cached-fix ordering.
     */
    private fun isBetterLocation(candidate: Location, current: Location): Boolean =
        candidate.accuracy < current.accuracy ||
            (candidate.accuracy == current.accuracy && candidate.time > current.time)

    /**
     * Speed is converted from m/s, so 10 m/s becomes 36 km/h; a non-positive time falls back to
     * the current clock.
     */
    private fun Location.toCurrentDeviceLocation(): CurrentDeviceLocation = CurrentDeviceLocation(
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracy.toDouble(),
        altitudeMeters = if (hasAltitude()) altitude else null,
        headingDegrees = if (hasBearing()) bearing.toDouble() else null,
        speedKmh = if (hasSpeed()) speed * 3.6 else null,
        capturedAt = Instant.ofEpochMilli(if (time > 0L) time else System.currentTimeMillis())
            .toString(),
        provider = provider ?: "unknown"
    )

    companion object {
        private const val DEFAULT_TIMEOUT_MS = 12_000L
        private const val MIN_TIMEOUT_MS = 2_000L
        private const val MAX_TIMEOUT_MS = 30_000L
        private const val DEFAULT_MAXIMUM_AGE_MS = 15_000L
        private const val MAX_MAXIMUM_AGE_MS = 120_000L
    }
}

fun currentDeviceLocationSampleIsUsable(
    capturedAtMs: Long,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Double,
    nowMs: Long,
    maximumAgeMs: Long
): Boolean {
    // With now 100000 and capture at 90000 the age is 10000, usable under the 15000 default; a
    // future timestamp gives a negative age and is rejected, as is accuracy above 1000 m.
    val ageMs = nowMs - capturedAtMs
    return capturedAtMs > 0L &&
        ageMs >= 0L &&
        ageMs <= maximumAgeMs &&
        latitude.isFinite() &&
        latitude in -90.0..90.0 &&
        longitude.isFinite() &&
        longitude in -180.0..180.0 &&
        accuracyMeters.isFinite() &&
        accuracyMeters >= 0.0 &&
        accuracyMeters <= 1_000.0
}
