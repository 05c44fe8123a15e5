/*
 * Parses an XML export into a DOM and walks every TALLYMESSAGE element, importing its GROUP, then
 * LEDGER, then VOUCHER children into a LocalStore. A lowercase set of ledger names is seeded from
 * the store and shared across all messages. It lets existing ledgers be skipped, lets ledgers that
 * only vouchers mention be created as zero-balance placeholders, and lets the suspense ledger be
 * created at most once. Vouchers are saved only if debits and credits match or differ by at most
 * 1.0, with any such gap posted to a suspense ledger. Counts and per-item messages come back in
 * Result, and private helpers match names by local part, ignoring case and prefix.
 */
package com.torvavia.erp.offline

import java.io.ByteArrayInputStream
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Tally-XML importer: pulls groups, ledgers and balanced vouchers from a Tally TALLYMESSAGE
 * export into the offline store.
 *
 * Uses the framework XML DOM with namespace-agnostic matching.
 */
object TallyXmlImport {

    /**
     * skipped counts ledgers already known, unbalanced vouchers and vouchers whose save threw;
     * errors collects the messages for group, ledger and voucher failures.
     */
    data class Result(val groups: Int, val ledgers: Int, val vouchers: Int, val skipped: Int, val errors: List<String>)

    /**
     * A parse failure throws IllegalStateException, and so does any exception from the placeholder
     * and suspense upserts, because those calls are not wrapped in try.
     */
    fun import(store: LocalStore, xmlText: String): Result {
        val errors = mutableListOf<String>()
        /**
         * Removes C0 control characters other than tab, LF and CR, since XML 1.0 forbids them and
         * one of them would make the parser reject the whole document.
         */
        val clean = xmlText.replace(Regex("[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f]"), "")
        val doc = try {
            val f = DocumentBuilderFactory.newInstance()
            // runCatching lets setup continue on parsers that do not support this feature; where
            // it is supported, any DOCTYPE makes parsing fail.
            runCatching { f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            f.isExpandEntityReferences = false
            f.newDocumentBuilder().parse(ByteArrayInputStream(clean.toByteArray(Charsets.UTF_8)))
        } catch (e: Exception) {
            throw IllegalStateException("Could not parse Tally XML: ${e.message}")
        }

        /**
         * Lowercased so every membership check is case-insensitive, for example "CASH" matches an
         * existing "Cash".
         */
        val existingLedgers = store.ledgerNames().map { it.lowercase() }.toHashSet()
        var groups = 0; var ledgers = 0; var vouchers = 0; var skipped = 0

        val messages = doc.getElementsByTagName("TALLYMESSAGE")
        for (i in 0 until messages.length) {
            val msg = messages.item(i) as? Element ?: continue

            // GROUP masters first, then ledgers, then vouchers
            forEachChild(msg, "GROUP") { grp ->
                val name = attr(grp, "NAME") ?: child(grp, "NAME") ?: return@forEachChild
                if (name.isNotBlank()) {
                    val parent = child(grp, "PARENT")
                    // groups counts each successful upsert call; a missing parent is stored as ""
                    // and maps to nature "Assets".
                    try { store.upsertGroup(name, natureOf(parent), parent ?: ""); groups++ }
                    catch (e: Throwable) { errors += "Group $name: ${e.message}" }
                }
            }

            forEachChild(msg, "LEDGER") { led ->
                val name = attr(led, "NAME") ?: child(led, "NAME") ?: return@forEachChild
                if (name.isBlank()) return@forEachChild
                // A known ledger, whether from the store or earlier in this import, is not updated
                // and counts as skipped.
                if (name.lowercase() in existingLedgers) { skipped++; return@forEachChild }
                val balance = AccountingCalc.parseAmount(child(led, "OPENINGBALANCE"))
                val parent = child(led, "PARENT") ?: "Current Assets"
                val gstin = child(led, "PARTYGSTIN") ?: child(led, "GSTIN") ?: ""
                try {
                    // The opening balance is split into a magnitude and a side, for example -500
                    // becomes 500 Cr and 250 becomes 250 Dr.
                    store.upsertLedger(name, parent, kotlin.math.abs(balance), if (balance < 0) "Cr" else "Dr", gstin)
                    existingLedgers += name.lowercase(); ledgers++
                } catch (e: Throwable) { errors += "Ledger $name: ${e.message}" }
            }

            forEachChild(msg, "VOUCHER") { vch ->
                val vtype = attr(vch, "VCHTYPE") ?: child(vch, "VOUCHERTYPENAME") ?: "Journal"
                val date = AccountingCalc.tallyDate(child(vch, "DATE"))
                val narration = child(vch, "NARRATION") ?: ""
                val voucherNo = child(vch, "VOUCHERNUMBER") ?: ""
                val entries = mutableListOf<EntryDraft>()

                // Matches at any depth and joins both list kinds, so a voucher that mixes them
                // keeps all of its lines.
                for (alloc in descendants(vch, "ALLLEDGERENTRIES.LIST") + descendants(vch, "LEDGERENTRIES.LIST")) {
                    val ledName = child(alloc, "LEDGERNAME") ?: continue
                    if (ledName.isBlank()) continue
                    val amount = AccountingCalc.parseAmount(child(alloc, "AMOUNT"))
                    val (dr, cr) = AccountingCalc.tallyEntry(amount)
                    entries += EntryDraft().also { it.ledger = ledName; it.debit = dr; it.credit = cr }
                }
                // A voucher with no named entries is dropped without a count or an error.
                if (entries.isEmpty()) return@forEachChild

                // auto-create any ledger not yet known as a 0-balance placeholder
                entries.map { it.ledger }.distinct().forEach { ln ->
                    if (ln.lowercase() !in existingLedgers) {
                        // Placeholders are not added to the ledgers count.
                        store.upsertLedger(ln, "Current Assets", 0.0, "Dr", "")
                        existingLedgers += ln.lowercase()
                    }
                }

                val drTot = AccountingCalc.round2(entries.sumOf { it.debit })
                val crTot = AccountingCalc.round2(entries.sumOf { it.credit })
                val diff = AccountingCalc.round2(drTot - crTot)
                // For example, Dr 1000.50 against Cr 1000.00 gives diff 0.50 and a suspense credit
                // of 0.50, diff -0.30 gives a suspense debit of 0.30, and Dr 900 against Cr 1000
                // gives -100, which is skipped.
                if (diff != 0.0) {
                    if (kotlin.math.abs(diff) <= 1.0) {
                        if ("suspense a/c" !in existingLedgers) {
                            store.upsertLedger("Suspense A/c", "Current Liabilities", 0.0, "Cr", "")
                            existingLedgers += "suspense a/c"
                        }
                        entries += EntryDraft().also {
                            it.ledger = "Suspense A/c"
                            if (diff > 0) it.credit = diff else it.debit = -diff
                        }
                    } else {
                        skipped++; errors += "Voucher $voucherNo: unbalanced (Dr $drTot / Cr $crTot) — skipped"
                        return@forEachChild
                    }
                }
                try {
                    store.saveVoucher(VoucherDraft().also {
                        it.voucherType = vtype; it.voucherNo = voucherNo; it.date = date
                        it.narration = narration; it.lines = entries
                    })
                    // Counted only after saveVoucher returns without throwing.
                    vouchers++
                } catch (e: Throwable) { skipped++; errors += "Voucher $voucherNo: ${e.message}" }
            }
        }
        return Result(groups, ledgers, vouchers, skipped, errors)
    }

    // ── DOM helpers (namespace-agnostic: match by local name) ────────────────
    private fun forEachChild(parent: Element, local: String, action: (Element) -> Unit) {
        val nodes = parent.childNodes
        for (i in 0 until nodes.length) {
            val n = nodes.item(i)
            // Only direct children are visited, not deeper descendants.
            if (n is Element && n.localNameOrTag().equals(local, ignoreCase = true)) action(n)
        }
    }

    private fun descendants(parent: Element, local: String): List<Element> {
        val out = mutableListOf<Element>()
        // The "*" wildcard returns every descendant element in document order, not including
        // parent itself.
        val all = parent.getElementsByTagName("*")
        for (i in 0 until all.length) {
            val n = all.item(i)
            if (n is Element && n.localNameOrTag().equals(local, ignoreCase = true)) out += n
        }
        return out
    }

    private fun attr(e: Element, name: String): String? {
        val attrs = e.attributes
        for (i in 0 until attrs.length) {
            val a = attrs.item(i)
            // The part before the last colon is ignored, so "UDF:NAME" matches NAME; an empty
            // value comes back as "", which callers reject through their blank checks.
            if (a.nodeName.substringAfterLast(':').equals(name, ignoreCase = true)) return a.nodeValue?.trim()
        }
        return null
    }

    private fun child(e: Element, local: String): String? {
        val nodes = e.childNodes
        for (i in 0 until nodes.length) {
            val n = nodes.item(i)
            if (n is Element && n.localNameOrTag().equals(local, ignoreCase = true)) {
                val t = n.textContent?.trim()
                // Only the first matching child is used, and its text includes any nested text;
                // empty text becomes null, so the callers' elvis defaults apply.
                return if (t.isNullOrEmpty()) null else t
            }
        }
        return null
    }

    /**
     * localName is null when the factory is not namespace-aware, so the tag name is used with any
     * prefix removed.
     */
    private fun Node.localNameOrTag(): String =
        (localName ?: nodeName).substringAfterLast(':')

    private fun natureOf(parent: String?): String {
        val p = (parent ?: "").lowercase()
        return when {
            // Substring tests run in order and the first hit wins, for example "Sundry Creditors"
            // gives Liabilities and "Purchase Accounts" gives Expenses, while null or no match
            // gives Assets.
            listOf("liabilit", "capital", "creditor", "loan", "duties", "provision").any { it in p } -> "Liabilities"
            listOf("income", "sales", "revenue").any { it in p } -> "Income"
            listOf("expense", "purchase").any { it in p } -> "Expenses"
            else -> "Assets"
        }
    }
}
