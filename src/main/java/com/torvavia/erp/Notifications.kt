package com.torvavia.erp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Notification channels + posting helpers for the monitor.
 */
object Notifications {

    /** Min-importance channel used for the ongoing monitor notification. */
    const val CHANNEL_MONITOR = "erp.monitor"

    /** Default-importance channel for update alerts. */
    const val CHANNEL_ALERTS = "erp.alerts"

    /** Id for the monitor notification. */
    const val MONITOR_ID = 3001

    fun createChannels(context: Context) {
        // Channels exist only on API 26+. Older versions rely on the priority set on each builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return

        val alerts = NotificationChannel(
            CHANNEL_ALERTS,
            "Updates",
            NotificationManager.IMPORTANCE_DEFAULT
        )

        // IMPORTANCE_MIN keeps the ongoing notification collapsed and silent. Once a channel
        // exists, the user controls its importance, so changing it here will not affect installed
        // apps.
        val monitor = NotificationChannel(
            CHANNEL_MONITOR,
            "Staying connected",
            NotificationManager.IMPORTANCE_MIN
        )

        // Calling this again with the same ids is allowed, so it can run on every start.
        manager.createNotificationChannels(listOf(alerts, monitor))
    }

    /** The minimum-priority ongoing monitor notification. */
    fun monitorNotification(context: Context): Notification {
        // setPriority only matters below API 26. On newer versions the channel's importance
        // applies.
        return NotificationCompat.Builder(context, CHANNEL_MONITOR)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("FiniteERP")
            .setContentText("Watching your workspace for updates")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(openAppIntent(context))
            .build()
    }

    /** Post a normal alert for a record / module update; failures while
     * posting are swallowed. */
    fun notifyUpdate(context: Context, title: String, body: String, id: Int) {
        val notification = NotificationCompat.Builder(context, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(openAppIntent(context))
            .build()
        try {
            // Posting with an id that is already showing replaces that alert instead of adding a
            // second one.
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (e: Throwable) {
            // Posting failed (e.g. permission revoked); ignored.
        }
    }

    /** Tap-to-open intent that brings the existing task forward. */
    private fun openAppIntent(context: Context): PendingIntent {
        val launch = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity through onNewIntent instead
            // of stacking a new copy on the task.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Every caller uses request code 0 with the same intent, so all notifications share one
        // PendingIntent. UPDATE_CURRENT refreshes it, and API 31+ requires a mutability flag.
        return PendingIntent.getActivity(
            context,
            0,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
