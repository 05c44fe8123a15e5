package com.torvavia.erp.offline

/** A POS product. */
data class PosProduct(
    val sku: String,
    val name: String,
    val category: String,
    val price: Double,
    val gstRate: Double,
    val stock: Double,
)
