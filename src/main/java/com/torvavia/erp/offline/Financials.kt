/*
 * Two-sided statement with the lines, net and total of each side.
 */
package com.torvavia.erp.offline

data class Financials(
    val left: List<StmtLine>, val right: List<StmtLine>,
    val net: Double, val leftTotal: Double, val rightTotal: Double
) {
    /**
     * True when leftTotal minus rightTotal, passed through round2, equals zero.
     */
    val balanced get() = AccountingCalc.round2(leftTotal - rightTotal) == 0.0
    /**
     * Larger of the two side totals.
     */
    val total get() = maxOf(leftTotal, rightTotal)
}
