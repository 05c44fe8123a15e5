package com.torvavia.erp

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import com.torvavia.erp.data.Repo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 23-25: the background monitor, its restart after boot, and the permission asks. */
class MonitorTest : AppHarness() {

    private fun startedService() = shadowOf(app).nextStartedService

    private fun startedActivities() = generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toList()

    private fun alerts() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId == Notifications.CHANNEL_ALERTS }
        .map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }

    private fun eventually(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) { check(System.currentTimeMillis() < end) { "condition not met" }; Thread.sleep(20) }
    }

    /** Starts the service with a baseline [lower] than the server's counts by the given amounts. */
    private fun pollAfter(lower: Map<String, Int>) {
        signIn()
        if (lower.isNotEmpty()) MonitorState(app).saveCounts(runBlocking { Repo.metrics() }.mapValues { (k, v) -> v - (lower[k] ?: 0) })
        val service = Robolectric.buildService(ErpMonitorService::class.java).create().startCommand(0, 1)
        assertEquals("Watching your workspace for updates",
            shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        if (lower.isEmpty()) eventually { MonitorState(app).lastCounts().isNotEmpty() } else eventually { alerts().isNotEmpty() }
        service.destroy()
    }

    @Test fun leavingWithASessionStartsTheMonitorAndComingBackStopsIt() {
        signIn()
        val scenario = launch()
        waitFor("Hi, Asha")
        shadowOf(app).clearStartedServices()
        scenario.moveToState(Lifecycle.State.CREATED)
        assertEquals(ErpMonitorService::class.java.name, startedService().component!!.className)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertEquals(ErpMonitorService.ACTION_STOP, startedService().action)
        assertTrue(MonitorState(app).appInForeground)
    }

    @Test fun leavingWithoutASessionStartsNothing() {
        val scenario = launch()
        waitFor("Sign in")
        shadowOf(app).clearStartedServices()
        scenario.moveToState(Lifecycle.State.CREATED)
        assertNull(startedService())
    }

    @Test fun firstPollOnlyRecordsTheBaseline() {
        pollAfter(emptyMap())
        assertEquals(2, MonitorState(app).lastCounts()["invoices"])
        assertTrue(alerts().isEmpty())
    }

    @Test fun aRiseInOneAreaAlertsWithTheNewCount() {
        pollAfter(mapOf("invoices" to 2))
        assertEquals(listOf("Invoices" to "2 new"), alerts())
    }

    @Test fun risesInSeveralAreasAlertWithTheSum() {
        pollAfter(mapOf("invoices" to 2, "pos_sales" to -1, "leads" to 1))
        assertEquals(listOf("FiniteERP" to "3 new updates across 2 areas"), alerts())
        assertEquals(0, MonitorState(app).lastCounts()["pos_sales"])
    }

    @Test fun aStartThatArrivesAfterTheAppCameBackGoesForegroundBeforeStopping() {
        signIn()
        MonitorState(app).appInForeground = true
        val service = Robolectric.buildService(ErpMonitorService::class.java).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun bootStartsTheMonitorOnlyWhenOnAndSignedIn() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        BootReceiver().onReceive(app, boot)
        assertNull(startedService())
        signIn()
        MonitorState(app).enabled = false
        BootReceiver().onReceive(app, boot)
        assertNull(startedService())
        MonitorState(app).enabled = true
        BootReceiver().onReceive(app, boot)
        assertEquals(ErpMonitorService::class.java.name, startedService().component!!.className)
    }

    @Test fun permissionsAreAskedOnlyWithASessionAndTheExemptionOnce() {
        launch().use { signedOut ->
            waitFor("Sign in")
            signedOut.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
            assertTrue(startedActivities().isEmpty())
        }
        signIn()
        val scenario = launch()
        scenario.onActivity {
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
        }
        assertTrue(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS in startedActivities())
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS !in startedActivities())
    }
}
