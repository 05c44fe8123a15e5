/*
 * Summarises one voucher with a numeric sync state.
 */
package com.torvavia.erp.offline

/** Compact voucher summary. */
data class VoucherRow(
    val id: Long, val voucherType: String, val voucherNo: String, val date: String,
    val party: String, val narration: String, val amount: Double, val syncState: Int,
) {
    /**
     * Any value other than 1 reads Local.
     */
    val syncLabel get() = if (syncState == 1) "Synced" else "Local"
}
