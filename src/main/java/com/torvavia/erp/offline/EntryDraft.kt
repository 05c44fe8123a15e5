/*
 * Mutable entry holder; narration and billRef stay null until set.
 */
package com.torvavia.erp.offline

class EntryDraft {
    var ledger: String = ""; var debit: Double = 0.0; var credit: Double = 0.0; var narration: String? = null; var billRef: String? = null
}
