/*
 * Base for car screens: ties redraws to the screen lifecycle and offers helpers for navigation,
 * toasts, icons, phone hand-off and host content limits. While started, the screen calls
 * invalidate whenever CarExperienceSignals notifies and every periodicRefreshMs, which is 5 s by
 * default; stopping removes both triggers. Subclasses read data through state() and size their
 * templates with listLimit, gridLimit and paneLimit.
 */
package br.com.lansalia.vaelon.car

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.ParkedOnlyOnClickListener
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

abstract class VaelonCarScreen(
    carContext: CarContext,
    protected val repository: CarExperienceRepository,
    private val periodicRefreshMs: Long = 5_000L,
) : Screen(carContext), DefaultLifecycleObserver {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posting through the main-looper handler keeps invalidate on the main thread, whichever
     * thread the signal arrives on.
     */
    private val signalListener: () -> Unit = {
        handler.post { invalidate() }
    }

    init {
        lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        CarExperienceSignals.addListener(signalListener)
        // The first refresh runs periodicRefreshMs after start, and the runnable then reschedules
        // itself.
        handler.postDelayed(periodicRefresh, periodicRefreshMs)
    }

    override fun onStop(owner: LifecycleOwner) {
        CarExperienceSignals.removeListener(signalListener)
        // Removing the pending callback ends the self-rescheduling loop; otherwise invalidate
        // would keep firing after stop.
        handler.removeCallbacks(periodicRefresh)
    }

    private val periodicRefresh = object : Runnable {
        override fun run() {
            invalidate()
            handler.postDelayed(this, periodicRefreshMs)
        }
    }

    protected fun state(): CarExperienceState = repository.state()

    protected fun push(screen: Screen) {
        screenManager.push(screen)
    }

    protected fun show(message: String) {
        CarToast.makeText(carContext, message, CarToast.LENGTH_LONG).show()
    }

    protected fun openPhone(path: String) {
        // This toast shows before the launch attempt; if starting the activity throws, a second
        // toast asks the user to open the app on the phone.
        show("Use o celular somente quando o veículo estiver parado.")
        val uri = Uri.Builder()
            .scheme("br.com.lansalia.vaelon")
            .authority("car")
            .path("/open")
            .appendQueryParameter("path", path)
            .build()
        runCatching {
            carContext.startActivity(
                Intent(Intent.ACTION_VIEW, uri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
        }.onFailure { show("Abra o VÆLON no celular para continuar.") }
    }

    /**
     * ParkedOnlyOnClickListener lets the host run the click only while the vehicle is parked.
     */
    protected fun phoneAction(title: String, path: String): Action = Action.Builder()
        .setTitle(title)
        .setOnClickListener(ParkedOnlyOnClickListener.create { openPhone(path) })
        .build()

    protected fun icon(resource: Int): CarIcon = CarIcon.Builder(
        IconCompat.createWithResource(carContext, resource),
    ).build()

    /**
     * Asks the host ConstraintManager for the limit and raises 0 or negative values to 1; if the
     * lookup throws, the fallback is used, for example 6 rows for a list.
     */
    private fun contentLimit(contentType: Int, fallback: Int): Int = runCatching {
        carContext.getCarService(ConstraintManager::class.java)
            .getContentLimit(contentType)
            .coerceAtLeast(1)
    }.getOrDefault(fallback)

    protected fun listLimit(): Int = contentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST, 6)

    protected fun gridLimit(): Int = contentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_GRID, 6)

    protected fun paneLimit(): Int = contentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_PANE, 4)
}
