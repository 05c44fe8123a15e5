package com.torvavia.erp

import androidx.compose.ui.test.hasText
import com.torvavia.erp.offline.AccountingViewModel
import com.torvavia.erp.offline.CompanyRegistry
import com.torvavia.erp.offline.EntryDraft
import com.torvavia.erp.offline.LocalStore
import com.torvavia.erp.data.Net
import com.torvavia.erp.offline.VoucherDraft
import erpstub.ErpStubServer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 12-22: the offline books through AccountingScreen, and the refusals its view model makes. */
class AccountingTest : AppHarness() {

    private fun books() = LocalStore(app, CompanyRegistry(app).activeDbName())

    private fun day(monthsBack: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .format(Calendar.getInstance().apply { add(Calendar.MONTH, -monthsBack) }.time)

    private fun LocalStore.post(no: String, date: String, debit: String, credit: String, amount: Double) =
        saveVoucher(VoucherDraft().apply {
            voucherNo = no; this.date = date
            lines = listOf(EntryDraft().apply { ledger = debit; this.debit = amount },
                EntryDraft().apply { ledger = credit; this.credit = amount })
        })

    /** Capital 1,000 Cr, Cash 1,000 Dr; sales of 300 today and 50 five months ago. */
    private fun seedBooks() = books().use {
        it.upsertLedger("Capital", "Capital Account", 1000.0, "Cr", "")
        it.upsertLedger("Cash", "Cash-in-Hand", 1000.0, "Dr", "")
        it.upsertLedger("Sales", "Sales Accounts", 0.0, "Cr", "")
        it.post("J-0", day(5), "Cash", "Sales", 50.0)
        it.post("J-1", day(0), "Cash", "Sales", 300.0)
    }

    private fun open(tab: String? = null) {
        signIn(); launch()
        click("Offline accounting")
        waitFor("Online · ", substring = true)
        if (tab != null) click(tab)
    }

    private fun absent(text: String) = assertTrue(compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty())

    @Test fun companyBooksCreateRefuseBlankAndSwitch() {
        open()
        click("Create")
        waitFor("Enter a company name.")
        type("New company name", "Branch Two")
        click("Create")
        waitFor("Created 'Branch Two'. It's now the active company.")
        click("My Company")
        // The top bar names the active company again; Branch Two stays only in the list.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Branch Two")).fetchSemanticsNodes().size == 1 }
        val registry = CompanyRegistry(app)
        assertEquals("My Company", registry.active().name)
        assertEquals(2, registry.companies().map { it.dbName }.toSet().size)
    }

    @Test fun ledgersRefuseBlankNameThenSaveAndListWithGroups() {
        open("Ledgers")
        click("Save ledger")
        waitFor("Ledger name is required.")
        type("Ledger name", "Petty Cash")
        type("Opening balance", "500")
        click("Save ledger")
        waitFor("Ledger 'Petty Cash' saved offline.")
        waitFor("Petty Cash"); waitFor("500.00 Dr"); waitFor("Local")
        waitFor("Groups (24)"); waitFor("Sundry Debtors")
    }

    @Test fun voucherEntryTotalsRefusalsAndSave() {
        open("Voucher")
        type("Ledger 1", "Cash")
        type("Dr 1", "100")
        type("Ledger 2", "Sales")
        type("Cr 2", "90")
        waitFor("Dr 100.00 · Cr 90.00 · Not balanced")
        click("Save voucher")
        waitFor("Voucher is out of balance (Dr 100.00 vs Cr 90.00).")
        click("Remove line 2")
        click("Save voucher")
        waitFor("Add at least two ledger lines (a debit and a credit).")
        click("Add line")
        type("Ledger 2", "Sales")
        type("Cr 2", "100")
        waitFor("Dr 100.00 · Cr 100.00 · Balanced")
        click("Save voucher")
        waitFor("Saved Journal voucher (2 lines). Stored offline.")
        assertEquals(1, books().use { it.counts().vouchers })
        // The totals add the lines as they are stored, each rounded to the paisa.
        type("Dr 1", "0.005"); type("Dr 2", "0.005"); click("Add line"); type("Cr 3", "0.01")
        waitFor("Dr 0.02 · Cr 0.01 · Not balanced")
    }

    @Test fun dayBookShowsTheLastThreeMonths() {
        seedBooks(); open("Day book")
        waitFor("Journal J-1"); waitFor("300.00")
        absent("J-0")
    }

    @Test fun trialBalanceTotalsAndBalancedFlag() {
        seedBooks(); open("Trial balance")
        waitFor("Capital"); waitFor("1,350.00")
        waitFor("Balanced")
    }

    @Test fun ledgerStatementHasRunningBalance() {
        seedBooks(); open("Statement")
        click("Choose a ledger"); click("Cash")
        waitFor("Opening 1,000.00 Dr  ·  2 entries  ·  Closing 1,350.00 Dr")
        waitFor("1,050.00 Dr")
    }

    @Test fun balanceSheetAndProfitAndLoss() {
        seedBooks(); open("Financials")
        waitFor("Net profit 350.00")
        waitFor("Total Liabilities"); waitFor("Capital Account"); waitFor("Net Profit")
        waitFor("Total Assets"); waitFor("Cash-in-Hand")
    }

    @Test fun tallyImportReportsCountsAndErrors() {
        val vm = AccountingViewModel(app)
        val xml = """<ENVELOPE><BODY><TALLYMESSAGE>
            <GROUP NAME="Branch Debtors"><PARENT>Sundry Debtors</PARENT></GROUP>
            <LEDGER NAME="Kumar Textiles"><PARENT>Branch Debtors</PARENT><OPENINGBALANCE>-2500</OPENINGBALANCE></LEDGER>
            <VOUCHER VCHTYPE="Receipt"><DATE>20261201</DATE><VOUCHERNUMBER>R-7</VOUCHERNUMBER>
              <ALLLEDGERENTRIES.LIST><LEDGERNAME>Kumar Textiles</LEDGERNAME><AMOUNT>1000</AMOUNT></ALLLEDGERENTRIES.LIST>
              <ALLLEDGERENTRIES.LIST><LEDGERNAME>Cash</LEDGERNAME><AMOUNT>-1000</AMOUNT></ALLLEDGERENTRIES.LIST></VOUCHER>
            <VOUCHER VCHTYPE="Journal"><VOUCHERNUMBER>J-9</VOUCHERNUMBER>
              <ALLLEDGERENTRIES.LIST><LEDGERNAME>Cash</LEDGERNAME><AMOUNT>-70</AMOUNT></ALLLEDGERENTRIES.LIST>
              <ALLLEDGERENTRIES.LIST><LEDGERNAME>Kumar Textiles</LEDGERNAME><AMOUNT>20</AMOUNT></ALLLEDGERENTRIES.LIST></VOUCHER>
            </TALLYMESSAGE></BODY></ENVELOPE>"""
        val (msg, errors) = await<Pair<String, List<String>>> { done -> vm.importTallyXml(xml) { m, e -> done(m to e) } }
        assertEquals("Imported 1 ledgers, 1 vouchers, 1 groups (1 skipped).", msg)
        assertEquals(listOf("Voucher J-9: unbalanced (Dr 70.0 / Cr 20.0) — skipped"), errors)
        val (bad, _) = await<Pair<String, List<String>>> { done -> vm.importTallyXml("<ENVELOPE>") { m, e -> done(m to e) } }
        assertTrue(bad.startsWith("Could not parse Tally XML"))
    }

    @Test fun syncPushesTheBooksAndPullsLedgersAndProducts() {
        books().use {
            it.upsertLedger("Cash", "Cash-in-Hand", 200.0, "Dr", ""); it.post("", day(0), "Cash", "Sales", 75.0)
            it.upsertPosProduct("TEA-250", "Tea 250g", "Grocery", 120.0, 5.0, 40.0)
            it.posCheckout(listOf("TEA-250" to 3.0), "Cash", "", 0.0)
        }
        signIn(); runBlocking { repeat(50) { Net.api.createRecord("ledgers", buildJsonObject { put("name", "Zone $it") }) } }
        open()
        click("Sync now")
        waitFor("Synced — pushed 26 (1 vouchers), pulled 52 ledgers.")
        waitFor("Online · All synced")
        val voucher = server.records("vouchers").last()
        assertTrue(voucher["voucher_no"].toString().startsWith("\"V-"))
        assertEquals(2, server.records("voucher_entries").count { it["voucher_no"] == voucher["voucher_no"] })
        assertEquals(24, server.records("ledger_groups").size)
        assertEquals("37.0", server.records("storefront_products").single { it["sku"].toString() == "\"TEA-250\"" }["stock"].toString())
        assertEquals(1, server.records("pos_sales").size)
        click("Ledgers"); waitFor("HDFC Current A/c")
        click("POS"); waitFor("Tea 250g"); waitFor("Synced")
    }

    @Test fun aVoucherWhoseLinesTheServerRefusesStaysQueued() {
        // This server wants a bill reference on every entry line, which the device leaves blank.
        server.stop()
        val seed = File(createTempDirectory().toFile(), "seed.json")
        File("stubs/update.apk").copyTo(File(seed.parentFile, "update.apk"))
        seed.writeText(File("stubs/seed.json").readText().replace("{\"name\": \"bill_ref\"}", "{\"name\": \"bill_ref\", \"required\": true}"))
        server = ErpStubServer(seed).start()
        System.setProperty("finiteerp.baseUrl", server.baseUrl); Net.init(app)
        books().use { it.post("J-5", day(0), "Cash", "Sales", 40.0) }
        open()
        click("Sync now")
        waitFor("(0 vouchers)", substring = true)
        assertEquals(1, books().use { it.unsyncedVouchers().size })
    }

    @Test fun syncWithAnExpiredSessionSaysSo() {
        open()
        server.expireSessions()
        click("Sync now")
        waitFor("Sync: Session expired — sign in to sync.")
        assertTrue(server.records("ledger_groups").isEmpty())
    }

    @Test fun posTillOpensWithAFloatAndClosesWithCountedCash() {
        open("POS")
        waitFor("No till open.")
        type("Opening float", "500")
        click("Open till")
        waitFor("Till open with 500.00 float.")
        type("Counted cash", "480")
        click("Close till")
        waitFor("Closed. Expected 500.00, counted 480.00 (−20.00).")
    }

    @Test fun posSaleSearchesChargesAndDeductsStock() {
        books().use {
            it.upsertPosProduct("TEA-250", "Tea 250g", "Grocery", 120.0, 5.0, 40.0)
            it.upsertPosProduct("BTL-01", "Steel bottle", "Home", 450.0, 18.0, 12.0)
        }
        open("POS")
        type("Search products", "tea")
        waitFor("Tea 250g"); absent("Steel bottle")
        click("Tea 250g"); click("Tea 250g")
        waitFor("TEA-250 × 2")
        click("Card"); click("Checkout")
        waitFor("Charged 252.00 — M-", substring = true)
        waitFor("Receipt M-", substring = true)
        waitFor("Local")
        assertEquals(38.0, books().use { it.posProducts("TEA-250").single().stock }, 0.0)
    }

    @Test fun viewModelRefusals() {
        val vm = AccountingViewModel(app)
        assertEquals("Enter a company name.", await<String> { vm.createCompany(" ", it) })
        assertEquals("Ledger name is required.", await<String> { vm.saveLedger("", "Current Assets", "", "Dr", "", it) })
        assertEquals("Till open with 100.00 float.", await<String> { vm.posOpenTill(100.0, it) })
        assertEquals("A till session is already open — close it first.", await<String> { vm.posOpenTill(50.0, it) })
        assertEquals("Unknown product: NOPE", await<String> { done -> vm.posSell(listOf("NOPE" to 1.0), "Cash", "", 0.0) { _, m -> done(m) } })
    }
}
