package br.com.lansalia.vaelon

import android.os.Bundle
import br.com.lansalia.vaelon.car.VaelonCarExperiencePlugin
import br.com.lansalia.vaelon.obd.VaelonObdPlugin
import br.com.lansalia.vaelon.security.VaelonSecureStoragePlugin
import br.com.lansalia.vaelon.update.VaelonAppUpdatePlugin
import br.com.lansalia.vaelon.wakeword.VaelonWakeWordPlugin
import br.com.lansalia.vaelon.wakeword.WakeWordBackgroundState
import com.getcapacitor.BridgeActivity

/**
 * The Capacitor host. The project's plugins are registered before the bridge starts; the
 * wake-word service is told whether the app is in the foreground.
 */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(VaelonObdPlugin::class.java)
        registerPlugin(VaelonCarExperiencePlugin::class.java)
        registerPlugin(VaelonWakeWordPlugin::class.java)
        registerPlugin(VaelonAppUpdatePlugin::class.java)
        registerPlugin(VaelonSecureStoragePlugin::class.java)
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        WakeWordBackgroundState.setAppActive(true)
    }

    override fun onPause() {
        WakeWordBackgroundState.setAppActive(false)
        super.onPause()
    }
}
