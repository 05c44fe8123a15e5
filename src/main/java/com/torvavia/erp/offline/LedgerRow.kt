/*
 * Ledger record with opening balance and type, GSTIN, optional remoteId and sync state.
 */
package com.torvavia.erp.offline

/**
 * syncLabel reads Synced only when syncState is 1; any other value shows Local.
 */
data class LedgerRow(
    val id: Long, val name: String, val groupName: String, val opening: Double,
    val openingType: String, val gstin: String, val remoteId: Long?, val syncState: Int
) { val syncLabel get() = if (syncState == 1) "Synced" else "Local" }
