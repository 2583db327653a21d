/*
 * Car host entry point: gives each new session a VaelonCarSession and decides which hosts may bind
 * to the service.
 */
package br.com.lansalia.vaelon.car

import android.content.pm.ApplicationInfo
import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.SessionInfo
import androidx.car.app.validation.HostValidator
import br.com.lansalia.vaelon.R

class VaelonCarAppService : CarAppService() {
    override fun onCreateSession(sessionInfo: SessionInfo): Session = VaelonCarSession()

    override fun createHostValidator(): HostValidator =
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(R.array.vaelon_car_hosts_allowlist)
                .build()
        }
}
