/*
 * Immutable snapshot of everything the offline accounting screens show: companies, sync counters,
 * ledgers, day book, trial balance, statements, reports and point-of-sale data. Every field has a
 * default, so an empty state can be built and then updated by copy.
 */
package com.torvavia.erp.offline

/** UI state for the offline accounting screens. */
data class AccountingState(
    val companyName: String = "My Company",
    val companies: List<CompanyRegistry.Company> = emptyList(),

    val status: String = "",
    val syncStatus: String = "Offline",
    val pending: Int = 0,

    val groups: List<GroupRow> = emptyList(),
    val ledgers: List<LedgerRow> = emptyList(),
    val ledgerNames: List<String> = emptyList(),
    val dayBook: List<VoucherRow> = emptyList(),
    val trial: List<TrialRow> = emptyList(),
    val trialDr: Double = 0.0,
    val trialCr: Double = 0.0,

    val statementLedger: String = "",
    val statement: List<LedgerStmtRow> = emptyList(),
    val statementSummary: String = "",

    val balanceSheet: Financials? = null,
    val profitLoss: Financials? = null,

    val posTill: TillRow? = null,
    val posProducts: List<PosProduct> = emptyList(),
    val posRecent: List<PosRecentRow> = emptyList(),
    val posPending: Int = 0,
) {
    /**
     * Tests the difference after AccountingCalc.round2 rather than the raw Doubles; with no
     * entries both totals are 0.0, so it reads balanced.
     */
    val trialBalanced: Boolean get() = AccountingCalc.round2(trialDr - trialCr) == 0.0
    /**
     * A count of 3 gives "3 pending sync"; only zero gives "All synced".
     */
    val pendingText: String get() = if (pending == 0) "All synced" else "$pending pending sync"
}
