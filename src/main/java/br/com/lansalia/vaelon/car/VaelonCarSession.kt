/*
 * Car session that creates a CarExperienceRepository on first demand, asks the OBD service to
 * reconnect at that moment, and returns the home screen. Session start and stop are reported to
 * CarExperienceSignals, and destroying the session closes the repository.
 */
package br.com.lansalia.vaelon.car

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import br.com.lansalia.vaelon.obd.VaelonObdService

internal class VaelonCarSession : Session(), DefaultLifecycleObserver {
    private var repository: CarExperienceRepository? = null

    init {
        lifecycle.addObserver(this)
    }

    override fun onCreateScreen(intent: Intent): Screen {
        // The repository and the service start happen only when no repository exists yet; a failed
        // foreground-service start is ignored and the screen still opens.
        val repository = this.repository ?: CarExperienceRepository(carContext).also {
            this.repository = it
            runCatching {
                ContextCompat.startForegroundService(
                    carContext,
                    Intent(carContext, VaelonObdService::class.java)
                        .setAction("br.com.lansalia.vaelon.obd.RECONNECT"),
                )
            }
        }
        return CarHomeScreen(carContext, repository)
    }

    override fun onStart(owner: LifecycleOwner) {
        CarExperienceSignals.hostStarted()
    }

    override fun onStop(owner: LifecycleOwner) {
        CarExperienceSignals.hostStopped()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        repository?.close()
        // Clearing the field means a later onCreateScreen builds a fresh repository and sends the
        // reconnect request again.
        repository = null
    }
}
