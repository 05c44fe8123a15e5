package com.torvavia.erp

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.torvavia.erp.data.Net
import com.torvavia.erp.data.Repo
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Background alert monitor.
 *
 * Runs as a FOREGROUND service only: it starts after the user leaves the app
 * and stops when the app returns to the foreground (the timer lives only
 * here, never in the Activity). A foreground service needs an ongoing
 * notification, which also shows the user that monitoring is active.
 */
class ErpMonitorService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var polling = false
    private val state by lazy { MonitorState(applicationContext) }

    override fun onCreate() {
        super.onCreate()
        // Re-init defensively; the process may have been started by the service alone.
        runCatching { Net.init(applicationContext) }
        Notifications.createChannels(this)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // A start from startForegroundService must still go foreground before it stops, or the
        // system ends the app.
        if (!canRun()) { promote(); stopSelf(); return START_NOT_STICKY }
        // promote already called stopSelf on failure.
        if (!promote()) return START_NOT_STICKY  // couldn't go foreground → stop, don't crash
        ensurePolling()
        // Stay running across process death while user expects background alerts.
        return START_STICKY
    }

    /** True only with a loaded session cookie. */
    private fun hasSession(): Boolean = runCatching {
        Net.cookieJar.cookieValue("erp_session") != null
    }.getOrDefault(false)

    private fun canRun(): Boolean = state.enabled && hasSession() && !state.appInForeground

    /** Start the foreground notification; returns false (harmless) on failure. */
    private fun promote(): Boolean = runCatching {
        // Android 12+ forbids starting an FGS from the background; a background
        // start throws here rather than crashing the process.
        ServiceCompat.startForeground(
            this, Notifications.MONITOR_ID,
            Notifications.monitorNotification(this),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
        true
    }.getOrElse {
        stopSelf()
        false
    }

    private fun ensurePolling() {
        // Repeated start commands reuse the running loop; the loop ends only when onDestroy
        // cancels the scope.
        if (polling) return
        polling = true
        scope.launch {
            while (isActive) {
                // A failed cycle is swallowed so the loop keeps going; the first poll runs at
                // once, later ones every POLL_MS.
                runCatching { pollOnce() }
                delay(POLL_MS)
            }
        }
    }

    /** One poll cycle: fetch metrics, diff, alert, persist. */
    private suspend fun pollOnce() {
        // Checked again on every cycle because the app may have come back or the session may be
        // gone; stopSelf leads to onDestroy, which ends the loop.
        if (state.appInForeground || !state.enabled || !hasSession()) { stopSelf(); return }

        val current = Repo.metrics()
        // An empty result is treated as a failed fetch, not as all counts dropping to zero.
        if (current.isEmpty()) return // nothing fetched — keep baseline

        val baseline = state.lastCounts()
        if (baseline.isEmpty()) {
            // First successful poll just records the baseline (no alert storm).
            state.saveCounts(current)
            return
        }

        // Keys missing from the baseline count as 0, so a new key with a positive count is an
        // increase. Decreases and dropped keys raise no alert.
        val increased = current.filter { (key, value) -> value > (baseline[key] ?: 0) }
        if (increased.size == 1) {
            val (key, value) = increased.entries.first()
            val delta = value - (baseline[key] ?: 0)
            // The id comes from the key, so a newer alert for the same key replaces the older one.
            Notifications.notifyUpdate(this, prettify(key), "$delta new", key.hashCode())
        } else if (increased.size > 1) {
            // Example: baseline {a:2, b:5}, current {a:4, b:6, c:1} gives 2+1+1 = 4 new across 3
            // areas.
            val delta = increased.entries.sumOf { it.value - (baseline[it.key] ?: 0) }
            Notifications.notifyUpdate(this, "FiniteERP",
                "$delta new updates across ${increased.size} areas",
                increased.keys.hashCode())
        }

        // Saved even when nothing rose, so a drop lowers the baseline and a later rise alerts
        // again.
        state.saveCounts(current)
    }

    /**
     * Example: "pending_orders" becomes "Pending Orders"; empty pieces from "__" are kept as extra
     * spaces.
     */
    private fun prettify(key: String): String =
        key.replace('_', ' ').split(' ').joinToString(" ") { w ->
            if (w.isNotEmpty()) w[0].toString().uppercase(Locale.ROOT) + w.substring(1) else w
        }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_STOP = "com.torvavia.erp.STOP_MONITOR"
        private const val POLL_MS = 45_000L

        /** Start background monitoring if it is enabled. */
        fun start(context: Context) {
            // Only the enabled flag is checked here; session and foreground state are checked in
            // onStartCommand.
            if (!MonitorState(context).enabled) return
            runCatching {
                ContextCompat.startForegroundService(
                    context, Intent(context, ErpMonitorService::class.java)
                )
            }
            // On failure (e.g. OS blocks FGS start right now) this round is skipped.
        }

        fun stop(context: Context) {
            runCatching {
                val i = Intent(context, ErpMonitorService::class.java).apply { action = ACTION_STOP }
                // The stop goes through onStartCommand, so a service that is not running is
                // created only to stop at once.
                context.startService(i)
            }
        }
    }
}
