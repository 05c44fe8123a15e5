package com.torvavia.erp.offline

/** One row of a ledger statement. */
data class LedgerStmtRow(
    val date: String,
    val voucherType: String,
    val voucherNo: String,
    val party: String,
    val debit: Double,
    val credit: Double,
    val running: Double,
)
