/*
 * Restarts the background alert service after boot, but only when monitoring is enabled and a
 * session cookie survived the reboot.
 */
package com.torvavia.erp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.torvavia.erp.data.Net

/** Restart the background alert service after the device reboots. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        runCatching { Net.init(context.applicationContext) }
        val state = MonitorState(context)
        val hasSession = runCatching {
            Net.cookieJar.cookieValue("erp_session") != null
        }.getOrDefault(false)
        if (state.enabled && hasSession) {
            // Clears a possibly stale foreground flag; otherwise the service's canRun check would
            // stop it at once.
            state.appInForeground = false
            ErpMonitorService.start(context)
        }
    }
}
