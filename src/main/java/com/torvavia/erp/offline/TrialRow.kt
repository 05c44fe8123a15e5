package com.torvavia.erp.offline

// ---------- Reports ----------

data class TrialRow(val ledger: String, val group: String, val debit: Double, val credit: Double)
