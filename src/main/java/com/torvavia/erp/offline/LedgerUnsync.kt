package com.torvavia.erp.offline

/** A ledger that has not been synced yet. */
data class LedgerUnsync(
    val id: Long,
    val name: String,
    val group: String,
    val opening: Double,
    val otype: String,
    val gstin: String,
)
