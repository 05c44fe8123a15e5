package com.torvavia.erp.offline

/** A saved POS receipt with its lines. */
data class PosReceipt(
    val localId: Long,
    val receiptNo: String,
    val dt: String,
    val subtotal: Double,
    val tax: Double,
    val total: Double,
    val payMode: String,
    val lines: List<PosReceiptLine>,
)
