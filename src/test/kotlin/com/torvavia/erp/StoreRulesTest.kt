/*
 * Tests LocalStore's rules directly, without the UI, on a database file of its own: voucher
 * balance, point-of-sale checkout and till sessions, and how remote ledgers merge with local ones.
 * It also feeds TallyXmlImport a small XML envelope. Finally it checks how MonitorState reads back
 * the counts string it keeps in shared preferences.
 */
package com.torvavia.erp

import androidx.test.core.app.ApplicationProvider
import com.torvavia.erp.offline.EntryDraft
import com.torvavia.erp.offline.LocalStore
import com.torvavia.erp.offline.TallyXmlImport
import com.torvavia.erp.offline.VoucherDraft
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the offline store, the Tally importer and the monitor's saved counts. */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val store = LocalStore(ApplicationProvider.getApplicationContext(), "rules.db")

    private fun line(name: String, dr: Double, cr: Double) = EntryDraft().apply { ledger = name; debit = dr; credit = cr }

    /**
     * The message of the exception the block throws, or null when the block returns normally.
     */
    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

    @Test fun vouchersMustBalanceAndCarryAmounts() {
        assertEquals("Voucher is out of balance (Dr 10.00 vs Cr 9.00).",
            failure { store.saveVoucher(VoucherDraft().apply { lines = listOf(line("A", 10.0, 0.0), line("B", 0.0, 9.0)) }) })
        assertEquals("Voucher has no amounts.",
            failure { store.saveVoucher(VoucherDraft().apply { lines = listOf(line("A", 0.0, 0.0), line("B", 0.0, 0.0)) }) })
        // Each line is stored rounded, so the check is made on the rounded lines: 0.01 + 0.01 against 0.01.
        assertEquals("Voucher is out of balance (Dr 0.02 vs Cr 0.01).",
            failure { store.saveVoucher(VoucherDraft().apply { lines = listOf(line("A", 0.005, 0.0), line("B", 0.005, 0.0), line("C", 0.0, 0.01)) }) })
        assertEquals(0L, store.counts().vouchers)
    }

    @Test fun checkoutFindsTheExactSkuBeyondTheSearchCap() {
        // Four hundred products named Tea cup are stored before the exact TEA SKU. A one-unit
        // checkout must still price TEA at 100 plus 5 tax, which is 105.
        for (i in 1..400) store.upsertPosProduct("CUP-$i", "Tea cup $i", "Crockery", 10.0, 5.0, 1.0)
        store.upsertPosProduct("TEA", "Tea", "Grocery", 100.0, 5.0, 10.0)
        assertEquals(105.0, store.posCheckout(listOf("TEA" to 1.0), "Cash", "", 0.0).total, 0.0)
    }

    @Test fun checkoutIsAllOrNothingAndOnlyCashFillsTheDrawer() {
        store.upsertPosProduct("TEA", "Tea", "Grocery", 100.0, 5.0, 10.0)
        // One unknown SKU fails the whole sale: TEA's stock stays 10 and no sale is recorded.
        assertEquals("Unknown product: NOPE", failure { store.posCheckout(listOf("TEA" to 1.0, "NOPE" to 1.0), "Cash", "", 0.0) })
        assertEquals(10.0, store.posProducts("TEA").single().stock, 0.0)
        assertTrue(store.posRecent().isEmpty())
        store.posOpenTill(50.0)
        // Lower-case tea still matches TEA. Traced: one Cash unit at 10 discount is 90 plus 4.5
        // tax, giving 94.5. The Card sale adds nothing to the drawer, so the drawer expects 50
        // plus 94.5, which is 144.5. Counting 140 then leaves -4.5.
        store.posCheckout(listOf("tea" to 2.0), "Card", "", 0.0)
        store.posCheckout(listOf("TEA" to 1.0), "Cash", "", 10.0)
        assertEquals(Triple(144.5, 140.0, -4.5), store.posCloseTill(140.0))
        assertEquals("No open till session.", failure { store.posCloseTill(0.0) })
    }

    @Test fun remoteLedgersNeverOverwritePendingLocalEdits() {
        store.upsertLedger("Cash", "Cash-in-Hand", 100.0, "Dr", "")
        // Cash has an unsynced local edit, so the remote copy leaves its group and its sync state
        // of 0 alone. The new remote Bank ledger comes in with state 1.
        store.mergeRemoteLedger(7, "Cash", "Bank Accounts", 999.0, "Cr", "")
        store.mergeRemoteLedger(8, "Bank", "Bank Accounts", 50.0, "Dr", "")
        assertEquals(listOf("Cash-in-Hand" to 0, "Bank Accounts" to 1),
            store.ledgers().sortedByDescending { it.name }.map { it.groupName to it.syncState })
    }

    @Test fun tallyPostsSmallGapsToSuspenseAndSkipsKnownLedgers() {
        store.upsertLedger("Cash", "Cash-in-Hand", 0.0, "Dr", "")
        // The LEDGER named cash meets the existing Cash and adds no new ledger. The voucher's Cash
        // -100.50 against Sales 100 leaves a 0.50 gap, which is posted to Suspense A/c as a 0.5
        // credit.
        val r = TallyXmlImport.import(store, """<ENVELOPE><TALLYMESSAGE>
            <LEDGER NAME="cash"><OPENINGBALANCE>10</OPENINGBALANCE></LEDGER>
            <VOUCHER><VOUCHERNUMBER>S-1</VOUCHERNUMBER>
              <LEDGERENTRIES.LIST><LEDGERNAME>Cash</LEDGERNAME><AMOUNT>-100.50</AMOUNT></LEDGERENTRIES.LIST>
              <LEDGERENTRIES.LIST><LEDGERNAME>Sales</LEDGERNAME><AMOUNT>100</AMOUNT></LEDGERENTRIES.LIST></VOUCHER>
            </TALLYMESSAGE></ENVELOPE>""")
        assertEquals(TallyXmlImport.Result(0, 0, 1, 1, emptyList()), r)
        assertEquals(listOf("Cash", "Sales", "Suspense A/c"), store.ledgerNames())
        assertEquals(0.5, store.trialBalance().single { it.ledger == "Suspense A/c" }.credit, 0.0)
    }

    @Test fun monitorCountsSkipMalformedEntries() {
        val state = MonitorState(ApplicationProvider.getApplicationContext())
        state.saveCounts(mapOf("leads" to 3, "invoices" to 2))
        assertEquals(mapOf("leads" to 3, "invoices" to 2), state.lastCounts())
        // The saved string is overwritten by hand: bad and x=y=z are dropped, while tickets=oops
        // is kept with a count of 0.
        ApplicationProvider.getApplicationContext<android.app.Application>().getSharedPreferences("erp.monitor", 0)
            .edit().putString("counts", "leads=3;bad;x=y=z;tickets=oops").commit()
        assertEquals(mapOf("leads" to 3, "tickets" to 0), state.lastCounts())
    }
}
