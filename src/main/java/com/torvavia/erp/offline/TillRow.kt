package com.torvavia.erp.offline

/**
 * One till session. [openingCash] is the opening float, [cashSales] the cash
 * sales, [totalSales] all sales, and [openedAt] when the till was opened.
 */
data class TillRow(val id: Long, val openedAt: String, val openingCash: Double,
                   val cashSales: Double, val totalSales: Double)
