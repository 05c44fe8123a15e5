/*
 * Holds the accounting screen state for whichever company the registry marks active, and keeps a
 * separate flow for the lines of the voucher being typed. Reads are bundled into one snapshot on
 * Dispatchers.IO and published with a single state copy. Write actions (till, checkout, voucher,
 * ledger, import, sync) do their store work on IO, then usually trigger refreshAll and report a
 * message through the caller's callback. Switching or creating a company swaps both the store and
 * the sync engine before any reload.
 */
package com.torvavia.erp.offline

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Accounting state for the UI. Store work runs on Dispatchers.IO and the results are published
 * through [state] and [lines]. Everything reads and writes the active company's own store.
 */
class AccountingViewModel(app: Application) : AndroidViewModel(app) {
    private val registry = CompanyRegistry(app)
    /**
     * Reassigned on every company change, so code should read it through this property rather than
     * keep a copy.
     */
    private var store = LocalStore(app, registry.activeDbName())
    /**
     * Built over the current store, so it has to be rebuilt whenever store is replaced.
     */
    private var sync = SyncEngine(store)

    private val _state = MutableStateFlow(AccountingState()); val state = _state.asStateFlow()

    /**
     * Starts with two blank lines because a voucher needs at least one debit line and one credit
     * line. A successful save resets it to this same shape.
     */
    private val _lines = MutableStateFlow(listOf(EntryUi(), EntryUi()))
    val lines = _lines.asStateFlow()

    /**
     * refreshCompanies fills the company name synchronously. The snapshot load and the online
     * probe run as separate coroutines, so either can finish first.
     */
    init { refreshCompanies(); refreshAll(); viewModelScope.launch { probe() } }

    private fun loadActiveCompany() {
        // The store is replaced before the SyncEngine is built on it; in the reverse order the
        // engine would keep working on the previous company's database.
        store = LocalStore(getApplication(), registry.activeDbName()); sync = SyncEngine(store); refreshCompanies()
    }
    private fun refreshCompanies() {
        _state.value = _state.value.copy(companyName = registry.active().name, companies = registry.companies())
    }

    /** Make another company active and reload its books. */
    fun switchCompany(id: String) {
        // Picking the company that is already active does nothing: no reload and no status
        // message.
        if (id == registry.active().id) return
        registry.setActive(id); loadActiveCompany(); refreshAll()
        _state.value = _state.value.copy(status = "Switched to '${registry.active().name}'.")
    }

    /** Create a new company and make it active. */
    fun createCompany(name: String, onDone: (String) -> Unit) {
        if (name.isBlank()) { onDone("Enter a company name."); return }
        // loadActiveCompany reads whatever company the registry reports as active after this call.
        val c = registry.create(name)
        loadActiveCompany(); refreshAll()
        onDone("Created '${c.name}'. It's now the active company.")
    }

    /**
     * Gathers every slice read in one IO block so the UI gets them together in one state update.
     */
    private class Snap(
        val company: String, val groups: List<GroupRow>, val ledgers: List<LedgerRow>,
        val names: List<String>, val dayBook: List<VoucherRow>, val trial: List<TrialRow>,
        val counts: Totals, val balanceSheet: Financials, val profitLoss: Financials,
        val posTill: TillRow?, val posProducts: List<PosProduct>, val posRecent: List<PosRecentRow>, val posPending: Int)

    /**
     * Recomputed on each access in the device's local time zone.
     */
    private val today: String
        get() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** Reload every accounting slice from the store off the main thread. */
    fun refreshAll() {
        viewModelScope.launch {
            val s = withContext(Dispatchers.IO) {
                val ledgers = store.ledgers(); val trial = store.trialBalance()
                // Calendar.add clamps the day of the month, so from the 31st of a month it lands
                // on the last valid day three months earlier.
                val from = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(Calendar.getInstance().apply { add(Calendar.MONTH, -3) }.time) // quarter back
                Snap(registry.active().name, store.groups(), ledgers, store.ledgerNames(),
                    store.dayBook(from, today), trial, store.counts(),
                    store.balanceSheet(), store.profitAndLoss(), store.posActiveTill(), store.posProducts(),
                    store.posRecent(), store.posPendingCount().toInt())
            }
            // Raw totals are summed first and rounded only for display.
            val deb = s.trial.sumOf { it.debit }; val crd = s.trial.sumOf { it.credit }
            // The status text is replaced with the record counts, which overwrites any message set
            // before this coroutine finishes.
            _state.value = _state.value.copy(
                companyName = s.company, groups = s.groups, ledgers = s.ledgers, ledgerNames = s.names,
                dayBook = s.dayBook, trial = s.trial, trialDr = AccountingCalc.round2(deb),
                trialCr = AccountingCalc.round2(crd), balanceSheet = s.balanceSheet, profitLoss = s.profitLoss,
                posTill = s.posTill, posProducts = s.posProducts, posRecent = s.posRecent, posPending = s.posPending,
                pending = s.counts.pending.toInt(),
                status = "${s.counts.ledgers} ledgers · ${s.counts.vouchers} vouchers · ${s.counts.groups} groups")
        }
    }

    // ── POS till and checkout ──
    fun posOpenTill(cash: Double, onDone: (String) -> Unit) {
        viewModelScope.launch {
            val msg = withContext(Dispatchers.IO) {
                // A failure becomes its exception message, or the fallback text, so onDone always
                // receives a string.
                runCatching { store.posOpenTill(cash); "Till open with ${AccountingCalc.inr(cash)} float." }
                    .getOrElse { it.message ?: "Could not open till." }
            }
            refreshAll(); onDone(msg)
        }
    }
    fun posCloseTill(counted: Double, onDone: (String) -> Unit) {
        viewModelScope.launch {
            val msg = withContext(Dispatchers.IO) {
                runCatching {
                    // The sign of over selects the prefix: zero or a surplus shows "+", a
                    // shortfall shows "−" with the absolute amount.
                    val (exp, cnt, over) = store.posCloseTill(counted)
                    "Closed. Expected ${AccountingCalc.inr(exp)}, counted ${AccountingCalc.inr(cnt)} " +
                        "(${if (over >= 0) "+" else "−"}${AccountingCalc.inr(kotlin.math.abs(over))})."
                }.getOrElse { it.message ?: "Could not close till." }
            }
            refreshAll(); onDone(msg)
        }
    }
    fun posSell(cart: List<Pair<String, Double>>, pay: String, phone: String, disc: Double, onDone: (PosReceipt?, String) -> Unit) {
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) {
                runCatching { store.posCheckout(cart, pay, phone, disc) }
            }
            // Refresh runs on success and on failure alike, so the screen shows whatever state the
            // store ended up in.
            refreshAll()
            r.onSuccess { rcp -> onDone(rcp, "Charged ${AccountingCalc.inr(rcp.total)} — ${rcp.receiptNo}") }
            r.onFailure { e -> onDone(null, e.message ?: "Checkout failed.") }
        }
    }

    // ── voucher-entry form lines ──
    fun updateLine(id: Long, ledger: String? = null, debit: String? = null, credit: String? = null) {
        // A null argument keeps that field's current value. Only the line with the matching id
        // changes.
        _lines.value = _lines.value.map { if (it.id == id)
            it.copy(ledger = ledger ?: it.ledger, debit = debit ?: it.debit, credit = credit ?: it.credit) else it }
    }
    fun addLine() { _lines.value = _lines.value + EntryUi() }
    /**
     * Removing the last remaining line leaves one fresh blank line, so the form never becomes
     * empty.
     */
    fun removeLine(id: Long) { _lines.value = _lines.value.filter { it.id != id }.ifEmpty { listOf(EntryUi()) } }

    /** (debitTotal, creditTotal) of the in-progress entry — Σ Dr vs Σ Cr double-entry check. */
    fun currentBalance(): Pair<Double, Double> {
        // Blank or non-numeric amounts count as 0.0. Each line is rounded first, as the store
        // keeps it, so the totals match the store's balance check.
        val d = _lines.value.sumOf { AccountingCalc.round2(it.debit.toDoubleOrNull() ?: 0.0) }
        val c = _lines.value.sumOf { AccountingCalc.round2(it.credit.toDoubleOrNull() ?: 0.0) }
        return AccountingCalc.round2(d) to AccountingCalc.round2(c)
    }
    /**
     * Equal totals alone are not enough: Dr 100 / Cr 100 passes, while an untouched form at 0 / 0
     * fails.
     */
    fun isEntryBalanced(): Boolean { val (d, c) = currentBalance(); return d == c && d > 0.0 }

    /** Save the entry lines as a voucher in the local store. */
    fun saveVoucher(type: String, date: String, voucherNo: String, party: String, narration: String, onDone: (String) -> Unit) {
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) {
                runCatching {
                    val d = VoucherDraft().apply {
                        voucherType = type; this.voucherNo = voucherNo.trim().ifBlank { null }
                        this.date = date.ifBlank { today }
                        this.party = party.trim().ifBlank { null }
                        this.narration = narration.trim().ifBlank { null }
                        // Drops lines with a blank ledger or with both amounts zero or
                        // non-numeric. The form lines are read at this moment on the IO thread,
                        // not when save was requested.
                        lines = _lines.value.filter { it.ledger.isNotBlank() && ((it.debit.toDoubleOrNull() ?: 0.0) != 0.0 || (it.credit.toDoubleOrNull() ?: 0.0) != 0.0) }
                            .map { EntryDraft().apply { ledger = it.ledger.trim(); debit = it.debit.toDoubleOrNull() ?: 0.0; credit = it.credit.toDoubleOrNull() ?: 0.0 } }.toMutableList()
                    }
                    // The count is taken after filtering. Three lines where one has no ledger
                    // leave two and pass, while a lone debit line is rejected.
                    if (d.lines.size < 2) throw IllegalStateException("Add at least two ledger lines (a debit and a credit).")
                    store.saveVoucher(d); d.lines.size
                }
            }
            // The form is cleared only on success, so a rejected entry stays in place for
            // correction.
            r.onSuccess { n -> _lines.value = listOf(EntryUi(), EntryUi()); refreshAll(); onDone("Saved $type voucher ($n lines). Stored offline.") }
            r.onFailure { e -> onDone(e.message ?: "Could not save voucher.") }
        }
    }

    /** Create or update a ledger account in the chart. */
    fun saveLedger(name: String, group: String, opening: String, openingType: String, gstin: String, onDone: (String) -> Unit) {
        viewModelScope.launch {
            val msg = withContext(Dispatchers.IO) {
                runCatching {
                    // A blank name is rejected here. The name is stored trimmed, but the message
                    // repeats it as typed.
                    if (name.isBlank()) throw IllegalStateException("Ledger name is required.")
                    store.upsertLedger(name.trim(), group, opening.toDoubleOrNull() ?: 0.0, openingType, gstin.trim())
                    "Ledger '$name' saved offline."
                }.getOrElse { it.message ?: "Could not save ledger." }
            }
            refreshAll(); onDone(msg)
        }
    }

    /** Load a ledger's statement into the state; a blank ledger clears it. */
    fun loadStatement(ledger: String) {
        viewModelScope.launch {
            // A blank ledger clears the statement without touching the store.
            if (ledger.isBlank()) { _state.value = _state.value.copy(statementLedger = "", statement = emptyList(), statementSummary = ""); return@launch }
            // This store call sits outside runCatching, so its exceptions are not turned into a
            // message.
            val (opening, rows, closing) = withContext(Dispatchers.IO) { store.ledgerStatement(ledger) }
            _state.value = _state.value.copy(statementLedger = ledger, statement = rows,
                statementSummary = "Opening ${AccountingCalc.signedText(opening)}  ·  ${rows.size} entries  ·  Closing ${AccountingCalc.signedText(closing)}")
        }
    }

    /** Import a Tally XML export (ledgers, groups, vouchers) into the local store. */
    fun importTallyXml(xml: String, onDone: (String, List<String>) -> Unit) {
        viewModelScope.launch {
            val res = withContext(Dispatchers.IO) { runCatching { TallyXmlImport.import(store, xml) } }
            // The lists are refreshed only after a successful import. A failed import reports its
            // message with an empty error list.
            res.onSuccess { r ->
                refreshAll()
                // With zero skipped the message ends in "."; with 2 skipped it ends in " (2
                // skipped).".
                val msg = "Imported ${r.ledgers} ledgers, ${r.vouchers} vouchers, ${r.groups} groups" +
                    if (r.skipped > 0) " (${r.skipped} skipped)." else "."
                _state.value = _state.value.copy(status = msg); onDone(msg, r.errors)
            }.onFailure { e -> onDone(e.message ?: "Import failed.", emptyList()) }
        }
    }

    /** Push queued changes and pull ledger updates when a connection is available. */
    fun syncNow(onDone: (String) -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(syncStatus = "Checking…")
            // The connection check runs before any IO work. When offline it stops early, leaving
            // queued changes untouched and the status at "Offline".
            if (!sync.isOnline()) { _state.value = _state.value.copy(syncStatus = "Offline"); onDone("No connection — changes stay queued and will sync later."); return@launch }
            _state.value = _state.value.copy(syncStatus = "Syncing…")
            val r = withContext(Dispatchers.IO) { sync.sync() }
            refreshAll()
            _state.value = _state.value.copy(syncStatus = "Online")
            // An error reported in the sync result is shown in place of the counts, yet syncStatus
            // has already been set to "Online" by this point.
            onDone(r.error?.let { "Sync: $it" } ?: "Synced — pushed ${r.pushed} (${r.pushedVouchers} vouchers), pulled ${r.pulledLedgers} ledgers.")
        }
    }

    /**
     * Launched once from init to set the first sync status shown.
     */
    private suspend fun probe() {
        val online = sync.isOnline()
        _state.value = _state.value.copy(syncStatus = if (online) "Online" else "Offline")
    }
}
