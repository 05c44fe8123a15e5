/*
 * Entry row that keeps its amounts as text.
 */
package com.torvavia.erp.offline

data class EntryUi(val id: Long = nextId(), val ledger: String = "", val debit: String = "", val credit: String = "") {
    /**
     * Pre-increments a shared counter, so the first default id is 1.
     */
    companion object { private var counter = 0L; fun nextId(): Long { counter++; return counter } }
}
