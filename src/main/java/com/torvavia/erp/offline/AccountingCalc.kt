package com.torvavia.erp.offline

import java.util.Locale

/**
 * The offline accounting engine's PURE core — trial balance, P&L, balance
 * sheet and round-off helpers. Every function here is deterministic: same
 * inputs, same outputs, no platform calls.
 */
object AccountingCalc {

    /** Round to nearest paisa. */
    fun round2(v: Double): Double = Math.round(v * 100.0) / 100.0

    // ---- Voucher edge ----

    /** Double-entry invariant: total debits must equal total credits
     * (to the paisa), and the total must be positive. */
    fun isBalanced(debits: List<Double>, credits: List<Double>): Boolean {
        // Sums are rounded before comparing so float drift cannot unbalance a voucher; 0.1 + 0.2
        // against 0.3 compares equal after rounding.
        val d = round2(debits.sum())
        val c = round2(credits.sum())
        // d > 0 rejects empty, all-zero and negative-total vouchers.
        return d == c && d > 0.0
    }

    /** Signs an opening balance by side: "Cr" => negative, anything else
     * => positive. */
    fun signedOpening(balance: Double, type: String): Double =
        if (type.equals("Cr", ignoreCase = true)) -balance else balance

    // ---- Report math ----

    /**
     * Trial balance: opening + movements per ledger, sorted by name. A ledger
     * nets to a debit balance or credit balance, never both. Ledgers without
     * an opening whose net is zero are dropped; a ledger WITH an opening
     * still shows even at zero.
     */
    fun trialBalance(
        openings: Map<String, Pair<Double, String>>,
        movements: Map<String, Double>
    ): List<TrialRow> {
        // Every ledger named in either map appears once, ordered by name.
        return (openings.keys + movements.keys).toSet().sorted().mapNotNull { name ->
            val (amt, group) = openings[name] ?: (0.0 to "(unposted)")
            // A positive net is a debit balance, and a negative net is shown as a positive credit.
            val net = round2(amt + (movements[name] ?: 0.0))
            when {
                // A zero net is dropped only for ledgers with no opening. A zero net with an
                // opening becomes a 0/0 row.
                net == 0.0 && !openings.containsKey(name) -> null
                net >= 0 -> TrialRow(name, group, net, 0.0)
                else -> TrialRow(name, group, 0.0, -net)
            }
        }
    }

    /**
     * Profit & Loss from the "Expenses" and "Income" roots. Expenses are
     * shown as-is, income sign-flipped; zero lines are dropped.
     * Net Profit = Income - Expenses: a profit is added to the expenses side,
     * a loss to the income side, and the totals include that line.
     */
    fun profitAndLoss(groupTotals: List<Triple<String, String, Double>>): Financials {
        // Each triple is (group, root, Dr-positive total). Income is negated so it reads positive.
        val expenses = groupTotals.filter { it.second == "Expenses" }
            .map { StmtLine(it.first, round2(it.third)) }.filter { it.amount != 0.0 }.toMutableList()
        val income = groupTotals.filter { it.second == "Income" }
            .map { StmtLine(it.first, round2(-it.third)) }.filter { it.amount != 0.0 }.toMutableList()
        // With income 1000 and expenses 700, a Net Profit line of 300 joins expenses, making both
        // totals 1000.
        val netProfit = round2(round2(income.sumOf { it.amount }) - round2(expenses.sumOf { it.amount }))
        if (netProfit > 0) {
            expenses.add(StmtLine("Net Profit", netProfit))
        } else if (netProfit < 0) {
            income.add(StmtLine("Net Loss", -netProfit))
        }
        val debitT = round2(expenses.sumOf { it.amount })
        val creditT = round2(income.sumOf { it.amount })
        return Financials(expenses, income, netProfit, debitT, creditT)
    }

    /**
     * Balance sheet from ROOTS: Liabilities (sign-flipped) on one side,
     * Assets on the other. Net profit joins the liabilities side, a loss
     * joins the assets side.
     */
    fun balanceSheet(groupTotals: List<Triple<String, String, Double>>): Financials {
        // Totals are Dr-positive; liability balances are Cr,
        // shown positive.
        val liab = groupTotals.filter { it.second == "Liabilities" }
            .map { StmtLine(it.first, round2(-it.third)) }.filter { it.amount != 0.0 }.toMutableList()
        val assets = groupTotals.filter { it.second == "Assets" }
            .map { StmtLine(it.first, round2(it.third)) }.filter { it.amount != 0.0 }.toMutableList()
        // Profit is recomputed from the raw root totals, including zero lines, so it matches what
        // profitAndLoss reports.
        val income = groupTotals.filter { it.second == "Income" }.sumOf { -it.third }
        val exp = groupTotals.filter { it.second == "Expenses" }.sumOf { it.third }
        val pl = round2(round2(income) - round2(exp))
        if (pl > 0) {
            liab.add(StmtLine("Net Profit", pl))
        } else if (pl < 0) {
            assets.add(StmtLine("Net Loss", -pl))
        }
        val liabTotal = round2(liab.sumOf { it.amount })
        val assetTotal = round2(assets.sumOf { it.amount })
        return Financials(liab, assets, pl, liabTotal, assetTotal)
    }

    // ---- POS math ----

    /** One POS cart line: base -> discount (clamped to 0..50%) -> GST,
     * each rounded to 2dp. Returns (base, gst, total). */
    fun posLine(price: Double, qty: Double, gstRate: Double, discPct: Double): Triple<Double, Double, Double> {
        // The discount is clamped to 0..50. For price 100, qty 2, GST 18 and disc 60: base 100,
        // gst 18, total 118.
        val base = round2(price * qty * (1.0 - discPct.coerceIn(0.0, 50.0) / 100.0))
        val gst = round2(base * gstRate / 100.0)
        return Triple(base, gst, round2(base + gst))
    }

    /** Indian digit grouping: 1,12,345.50 */
    fun inr(v: Double): String {
        val neg = v < 0
        // Locale.US guarantees "." as the decimal separator, which the split below depends on. The
        // sign is re-added at the end.
        val fixed = String.format(Locale.US, "%.2f", Math.abs(v))
        val parts = fixed.split(".")
        var int = parts[0]
        val dec = parts[1]
        if (int.length > 3) {
            // The last three digits stay together and the rest is grouped in pairs. For 11234550.5
            // the result is "1,12,34,550.50".
            val last3 = int.substring(int.length - 3)
            var rest = int.substring(0, int.length - 3)
            val groups = StringBuilder()
            while (rest.length > 2) {
                groups.insert(0, "," + rest.substring(rest.length - 2))
                rest = rest.substring(0, rest.length - 2)
            }
            int = rest + groups + "," + last3
        }
        return (if (neg) "-" else "") + int + "." + dec
    }

    /**
     * Zero is shown as Dr.
     */
    fun signedText(v: Double): String =
        if (v >= 0) "${inr(v)} Dr" else "${inr(-v)} Cr"

    // ---- Field parsing ----

    fun parseAmount(raw: String?): Double {
        if (raw.isNullOrBlank()) return 0.0
        // Everything except digits, "." and "-" is stripped, so "1,234.50 " becomes 1234.5.
        // Leftovers that are unparsable, such as two dots, yield 0.0.
        val cleaned = raw.replace(Regex("[^0-9.\\-]"), "")
        return cleaned.toDoubleOrNull() ?: 0.0
    }

    /**
     * Derive (debit, credit) for one ledger entry from its signed amount:
     * a negative amount is a debit, anything else a credit.
     */
    fun tallyEntry(amount: Double): Pair<Double, Double> =
        if (amount < 0) round2(-amount) to 0.0 else 0.0 to round2(amount)

    /**
     * Turns an 8-digit "YYYYMMDD" date into "YYYY-MM-DD"; any other form is
     * trimmed and cut to its first 10 characters.
     */
    fun tallyDate(raw: String?): String {
        var s = raw?.trim() ?: ""
        // Eight digits are split 4-2-2 and joined with hyphens.
        if (s.length == 8 && s.all { it.isDigit() }) {
            s = s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6, 8)
        }
        // Longer values, such as a date-time, keep only the first 10 characters. Shorter ones are
        // returned trimmed, and null becomes "".
        if (s.length >= 10) s = s.substring(0, 10)
        return s
    }
}
