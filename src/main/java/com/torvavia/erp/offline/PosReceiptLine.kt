/*
 * Holds one item line of a POS receipt, with its quantity, tax and total.
 */
package com.torvavia.erp.offline

data class PosReceiptLine(
    val sku: String,
    val item: String,
    val qty: Double,
    val price: Double,
    val gstRate: Double,
    val amount: Double,
    val tax: Double,
    val total: Double,
)
