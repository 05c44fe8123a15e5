package com.torvavia.erp

import com.torvavia.erp.offline.AccountingCalc
import com.torvavia.erp.offline.StmtLine
import com.torvavia.erp.offline.TrialRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the books rest on: balance, reports, POS lines, amounts and Tally fields. */
class AccountingCalcTest {

    @Test fun balanceNeedsEqualPositiveTotalsToThePaisa() {
        assertTrue(AccountingCalc.isBalanced(listOf(0.1, 0.2), listOf(0.3)))
        assertFalse(AccountingCalc.isBalanced(emptyList(), emptyList()))
        assertFalse(AccountingCalc.isBalanced(listOf(100.0), listOf(99.99)))
    }

    @Test fun trialBalanceSidesAndDroppedRows() {
        val rows = AccountingCalc.trialBalance(
            mapOf("Capital" to (-500.0 to "Capital Account"), "Idle" to (0.0 to "Current Assets")),
            mapOf("Cash" to 500.0, "Gone" to 0.0))
        assertEquals(listOf(TrialRow("Capital", "Capital Account", 0.0, 500.0), TrialRow("Cash", "(unposted)", 500.0, 0.0),
            TrialRow("Idle", "Current Assets", 0.0, 0.0)), rows)
    }

    @Test fun lossesJoinTheOtherSide() {
        val totals = listOf(Triple("Sales Accounts", "Income", -300.0), Triple("Indirect Expenses", "Expenses", 500.0),
            Triple("Capital Account", "Liabilities", -1000.0), Triple("Cash-in-Hand", "Assets", 800.0))
        val pl = AccountingCalc.profitAndLoss(totals)
        assertEquals(StmtLine("Net Loss", 200.0), pl.right.last())
        assertEquals(-200.0, pl.net, 0.0)
        assertTrue(pl.balanced)
        val bs = AccountingCalc.balanceSheet(totals)
        assertEquals(StmtLine("Net Loss", 200.0), bs.right.last())
        assertEquals(1000.0, bs.total, 0.0)
        assertTrue(bs.balanced)
    }

    @Test fun posLineClampsTheDiscountAndRoundsEachStep() {
        assertEquals(Triple(100.0, 18.0, 118.0), AccountingCalc.posLine(100.0, 2.0, 18.0, 60.0))
        assertEquals(Triple(33.33, 1.67, 35.0), AccountingCalc.posLine(33.333, 1.0, 5.0, 0.0))
    }

    @Test fun indianGroupingAndSignedText() {
        assertEquals("1,12,34,550.50", AccountingCalc.inr(11234550.5))
        assertEquals("-1,234.50", AccountingCalc.inr(-1234.5))
        assertEquals("999.00", AccountingCalc.inr(999.0))
        assertEquals("250.00 Cr", AccountingCalc.signedText(-250.0))
        assertEquals("0.00 Dr", AccountingCalc.signedText(0.0))
    }

    @Test fun amountsAndTallyFields() {
        assertEquals(1234.5, AccountingCalc.parseAmount("1,234.50 "), 0.0)
        assertEquals(0.0, AccountingCalc.parseAmount("1.2.3"), 0.0)
        assertEquals(-500.0, AccountingCalc.signedOpening(500.0, "cr"), 0.0)
        assertEquals(250.0 to 0.0, AccountingCalc.tallyEntry(-250.0))
        assertEquals(0.0 to 250.0, AccountingCalc.tallyEntry(250.0))
        assertEquals("2026-12-01", AccountingCalc.tallyDate("20261201"))
        assertEquals("2026-12-01", AccountingCalc.tallyDate(" 2026-12-01T10:00 "))
    }
}
