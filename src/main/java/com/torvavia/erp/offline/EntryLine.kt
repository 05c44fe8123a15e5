/*
 * Immutable entry line where, unlike EntryDraft, narration and billRef are non-null.
 */
package com.torvavia.erp.offline

data class EntryLine(val ledger: String, val debit: Double, val credit: Double, val narration: String, val billRef: String)
