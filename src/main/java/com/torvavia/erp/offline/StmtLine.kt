/*
 * Pairs a statement line's name with its amount as a plain value.
 */
package com.torvavia.erp.offline

data class StmtLine(val name: String, val amount: Double)
