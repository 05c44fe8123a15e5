package com.torvavia.erp

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.torvavia.erp.data.Net
import com.torvavia.erp.ui.AppRoot
import com.torvavia.erp.ui.theme.FiniteErpTheme

class MainActivity : ComponentActivity() {

    /**
     * Registered as a property because registration must happen before the activity starts.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* result needs no action */ }

    /** True only when a real session cookie is loaded (safe even pre-init). */
    private fun hasSession(): Boolean = runCatching {
        Net.cookieJar.cookieValue("erp_session") != null
    }.getOrDefault(false)

    override fun onStart() {
        super.onStart()
        // User is actively in the app → suppress alerts and stop the background
        // service so only one instance is ever polling.
        MonitorState(this).appInForeground = true
        ErpMonitorService.stop(this)
        // Permission flows only make sense once there's a real, loaded session.
        maybeRequestNotifPermission()
        if (hasSession()) BackgroundAccess.maybeRequestExemption(this)
    }

    override fun onStop() {
        // App left the foreground. Only hand off to the background monitor when
        // there's an actual session to monitor; never start the service (which
        // can trigger network bootstrap) for unauthenticated users.
        MonitorState(this).appInForeground = false
        if (hasSession()) ErpMonitorService.start(this)
        super.onStop()
    }

    private fun maybeRequestNotifPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            hasSession() &&
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs before onStart, so the session checks there see an initialised Net.
        Net.init(applicationContext)   // before any Compose screen fires requests
        enableEdgeToEdge()
        setContent { FiniteErpTheme { AppRoot() } }
    }
}
