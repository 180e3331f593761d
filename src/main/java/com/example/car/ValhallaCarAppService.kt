/*
 * Entry point the car host binds to: it decides which hosts may connect and gives each connection
 * a new ValhallaCarSession.
 */
package com.example.car

import android.content.pm.ApplicationInfo
import androidx.car.app.CarAppService
import androidx.car.app.R
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

class ValhallaCarAppService : CarAppService() {
    
    override fun createHostValidator(): HostValidator {
        // Debuggable builds accept any host; release builds use the allowlist
        return if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(R.array.hosts_allowlist_sample)
                .build()
        }
    }

    override fun onCreateSession(): Session {
        return ValhallaCarSession()
    }
}
