/*
 * Holds a voucher's fields in mutable properties while it is entered; the type starts as Journal
 * and the optional fields start as null.
 */
package com.torvavia.erp.offline

/** In-progress voucher being entered. */
class VoucherDraft {
    var voucherType: String = "Journal"
    var date: String = ""
    var party: String? = null
    var voucherNo: String? = null
    var narration: String? = null
    var lines: List<EntryDraft> = ArrayList()
}
