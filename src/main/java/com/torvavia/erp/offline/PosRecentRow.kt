package com.torvavia.erp.offline

/** A row in the recent-sales list with its sync state. */
data class PosRecentRow(
    val receiptNo: String,
    val dt: String,
    val total: Double,
    val payMode: String,
    val syncState: Int,
) {
    /**
     * Only syncState 1 reads as "Synced"; every other value, including unexpected ones, shows
     * "Local".
     */
    val syncLabel get() = if (syncState == 1) "Synced" else "Local"
}
