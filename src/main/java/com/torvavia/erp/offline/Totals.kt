/*
 * Carries four Long counts together: groups, ledgers, vouchers and pending.
 */
package com.torvavia.erp.offline

data class Totals(val groups: Long, val ledgers: Long, val vouchers: Long, val pending: Long)
