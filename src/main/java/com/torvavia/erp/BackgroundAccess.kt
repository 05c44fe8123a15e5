package com.torvavia.erp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * Best-effort background access: ask the system to exempt the app from
 * battery optimisation so the alert service is more likely to survive in the
 * background.
 *
 * Apps cannot force this; uses the standard system exemption dialog and only
 * asks once.
 */
object BackgroundAccess {
    private const val PREFS = "background.access"
    private const val KEY_ASKED = "batt_opt_asked"

    fun isExempt(context: Context): Boolean {
        // Without a PowerManager the app counts as exempt, so no dialog is ever shown.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return true
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** Ask once. No-op if already exempt or already asked. */
    fun maybeRequestExemption(context: Context) {
        if (isExempt(context)) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_ASKED, false)) return
        // The flag is saved before the dialog is launched, so a launch that fails or is dismissed
        // is never retried.
        prefs.edit().putBoolean(KEY_ASKED, true).apply()
        runCatching {
            val intent = Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${context.packageName}")
            )
            // NEW_TASK lets this start from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
