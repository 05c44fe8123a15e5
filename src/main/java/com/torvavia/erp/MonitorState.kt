package com.torvavia.erp

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistence for the monitor:
 * the on/off toggle and the last-seen record counts per module.
 */
class MonitorState(context: Context) {
    private val prefs =
        context.applicationContext.getSharedPreferences("erp.monitor", Context.MODE_PRIVATE)

    /** Monitor toggle; default ON. */
    var enabled: Boolean
        get() = prefs.getBoolean("enabled", true)
        set(v) = prefs.edit().putBoolean("enabled", v).apply()

    /** Whether the app is currently in the foreground. */
    var appInForeground: Boolean
        get() = prefs.getBoolean("foreground", false)
        set(v) = prefs.edit().putBoolean("foreground", v).apply()

    /** module -> last seen record count */
    fun lastCounts(): Map<String, Int> {
        // A missing or blank value means no counts have been saved yet, so this returns an empty
        // map.
        val raw = prefs.getString("counts", "") ?: ""
        if (raw.isBlank()) return emptyMap()
        return raw.split(";").mapNotNull {
            val parts = it.split("=")
            // Entries that are not exactly one "key=value" pair are skipped, and an unparsable
            // count reads as 0. A module name containing "=" or ";" will not round-trip.
            if (parts.size == 2) parts[0] to (parts[1].toIntOrNull() ?: 0) else null
        }.toMap()
    }

    fun saveCounts(counts: Map<String, Int>) {
        // This format must match the split in lastCounts: {sales=3, hr=0} is stored as
        // "sales=3;hr=0".
        val raw = counts.entries.joinToString(";") { "${it.key}=${it.value}" }
        prefs.edit().putString("counts", raw).apply()
    }
}
