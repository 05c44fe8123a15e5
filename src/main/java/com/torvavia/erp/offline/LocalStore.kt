/*
 * Keeps a company's books and a point-of-sale till in one local SQLite database, built by the
 * open-helper callbacks with a seeded group catalog and a default company name. Groups, ledgers,
 * POS products and meta values are upserted by their unique key, and every local edit to a group
 * or ledger sets sync_state back to 0. Vouchers are checked for balance before their header and
 * lines are written in one transaction. Reports rebuild balances from ledger openings plus summed
 * voucher_entries on each call. Sync code reads rows with sync_state=0 and flips them to 1 through
 * markSynced or markReceiptSynced, while posCheckout accrues sales into whichever till is open.
 */
package com.torvavia.erp.offline

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The OFFLINE ACCOUNTING ENGINE — local SQLite:
 *  - standard group catalog
 *  - voucher posting that GUARANTEES double-entry (total debit == total credit, else rejected)
 *  - local trial balance / balance sheet / P&L / ledger statement
 *
 * Money writes from POS go through [posCheckout] which does stock deduction,
 * receipt + lines + till accrual in one transaction.
 */
class LocalStore(context: Context, dbName: String = DB_NAME) :
    SQLiteOpenHelper(context.applicationContext, dbName, null, DB_VERSION) {

    /**
     * Holds the schema name and version, the seed catalog written by onCreate, and the UTC
     * timestamp helper used for updated_at, receipt dates and till times.
     */
    companion object {
        const val DB_NAME = "erp_company.db"
        /**
         * An existing file at version 1 is taken to version 2 by onUpgrade, which adds the POS
         * tables; new files are built at version 2 directly by onCreate.
         */
        const val DB_VERSION = 2

        /**
         * Each pair is group name to nature. onCreate writes only these four nature strings, and
         * groupTotals falls back to "Assets" for any group name missing from ledger_groups.
         */
        private val STANDARD_GROUPS = listOf(
            "Capital Account" to "Liabilities", "Reserves & Surplus" to "Liabilities",
            "Loans (Liability)" to "Liabilities", "Secured Loans" to "Liabilities",
            "Unsecured Loans" to "Liabilities", "Current Liabilities" to "Liabilities",
            "Duties & Taxes" to "Liabilities", "Provisions" to "Liabilities",
            "Sundry Creditors" to "Liabilities",
            "Fixed Assets" to "Assets", "Investments" to "Assets", "Current Assets" to "Assets",
            "Stock-in-Hand" to "Assets", "Deposits (Asset)" to "Assets",
            "Loans & Advances (Asset)" to "Assets", "Sundry Debtors" to "Assets",
            "Cash-in-Hand" to "Assets", "Bank Accounts" to "Assets",
            "Sales Accounts" to "Income", "Direct Incomes" to "Income", "Indirect Incomes" to "Income",
            "Purchase Accounts" to "Expenses", "Direct Expenses" to "Expenses", "Indirect Expenses" to "Expenses"
        )

        /**
         * A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
         * fixed layout yyyy-MM-ddTHH:mm:ssZ matters: posCheckout cuts the receipt number from
         * fixed character positions of this string.
         */
        fun nowIso(): String {
            val f = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
            f.timeZone = java.util.TimeZone.getTimeZone("UTC")
            return f.format(java.util.Date())
        }
    }

    /**
     * This runs on every open, before onCreate and onUpgrade. Without it SQLite ignores REFERENCES
     * clauses, so deleting a voucher or receipt would leave its entry or line rows behind instead
     * of cascading.
     */
    override fun onConfigure(db: SQLiteDatabase) { db.setForeignKeyConstraintsEnabled(true) }

    /**
     * Runs once, when the database file does not exist yet.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT)")
        // The UNIQUE name is the conflict target for upsertGroup. Ledgers refer to a group by this
        // name as text, not by id.
        db.execSQL(
            """CREATE TABLE ledger_groups (
                id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE,
                nature TEXT NOT NULL DEFAULT 'Assets', parent_group TEXT,
                remote_id INTEGER, sync_state INTEGER NOT NULL DEFAULT 0, updated_at TEXT NOT NULL DEFAULT ''""".trimIndent() + ")"
        )
        // The UNIQUE name is the conflict target for upsertLedger and mergeRemoteLedger.
        // group_name has no foreign key, so editing or removing a group leaves existing ledgers
        // untouched.
        db.execSQL(
            """CREATE TABLE ledgers (
                id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE,
                group_name TEXT NOT NULL DEFAULT 'Current Assets', opening_balance REAL NOT NULL DEFAULT 0,
                opening_type TEXT NOT NULL DEFAULT 'Dr', gstin TEXT, notes TEXT,
                remote_id INTEGER, sync_state INTEGER NOT NULL DEFAULT 0, updated_at TEXT NOT NULL DEFAULT ''""".trimIndent() + ")"
        )
        db.execSQL(
            """CREATE TABLE vouchers (
                id INTEGER PRIMARY KEY AUTOINCREMENT, voucher_type TEXT NOT NULL DEFAULT 'Journal',
                voucher_no TEXT, voucher_date TEXT NOT NULL, party TEXT, narration TEXT,
                total_debit REAL NOT NULL DEFAULT 0, total_credit REAL NOT NULL DEFAULT 0,
                remote_id INTEGER, sync_state INTEGER NOT NULL DEFAULT 0, updated_at TEXT NOT NULL DEFAULT ''""".trimIndent() + ")"
        )
        // Entries name their ledger as plain text. Only voucher_local_id is a real foreign key,
        // and its cascade deletes the lines along with their voucher.
        db.execSQL(
            """CREATE TABLE voucher_entries (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                voucher_local_id INTEGER NOT NULL REFERENCES vouchers(id) ON DELETE CASCADE,
                ledger TEXT NOT NULL, debit REAL NOT NULL DEFAULT 0, credit REAL NOT NULL DEFAULT 0,
                narration TEXT, bill_ref TEXT)""".trimIndent()
        )
        // These indexes serve voucherLines and its cascade, the per-ledger sums and
        // ledgerStatement, and the dayBook date range, in that order.
        db.execSQL("CREATE INDEX ix_entries_voucher ON voucher_entries(voucher_local_id)")
        db.execSQL("CREATE INDEX ix_entries_ledger ON voucher_entries(ledger)")
        db.execSQL("CREATE INDEX ix_vouchers_date ON vouchers(voucher_date)")
        // Shared with onUpgrade. IF NOT EXISTS lets either path run it without failing.
        createPosTables(db)

        // One timestamp is taken so every seeded group carries the same updated_at.
        val now = nowIso()
        // The seed inserts commit together; with CONFLICT_IGNORE a name that already exists is
        // skipped, not overwritten.
        db.beginTransaction()
        try {
            for ((n, nat) in STANDARD_GROUPS) db.insertWithOnConflict("ledger_groups", null,
                ContentValues().apply {
                    // Seeded groups start with sync_state 0, so they show as unsynced in counts
                    // and are returned by unsyncedGroups.
                    put("name", n); put("nature", nat); put("parent_group", "")
                    put("sync_state", 0); put("updated_at", now)
                }, SQLiteDatabase.CONFLICT_IGNORE)
            // CONFLICT_IGNORE keeps any existing company_name; setMeta is the way to change it.
            db.insertWithOnConflict("meta", null,
                ContentValues().apply { put("key", "company_name"); put("value", "My Company") },
                SQLiteDatabase.CONFLICT_IGNORE)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * This is the only migration step: a file older than version 2 gains the POS tables, and the
     * accounting tables are left as they are.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) createPosTables(db)
    }

    private fun createPosTables(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS pos_products (
                sku TEXT PRIMARY KEY, name TEXT NOT NULL, category TEXT,
                price REAL NOT NULL DEFAULT 0, gst_rate REAL NOT NULL DEFAULT 18,
                stock REAL NOT NULL DEFAULT 0)""".trimIndent()
        )
        // sync_state and remote_no are written by markReceiptSynced once the receipt has been
        // sent.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS pos_receipts (
                id INTEGER PRIMARY KEY AUTOINCREMENT, receipt_no TEXT NOT NULL, dt TEXT NOT NULL,
                subtotal REAL NOT NULL DEFAULT 0, tax REAL NOT NULL DEFAULT 0, total REAL NOT NULL DEFAULT 0,
                payment_mode TEXT, phone TEXT, discount_pct REAL NOT NULL DEFAULT 0,
                sync_state INTEGER NOT NULL DEFAULT 0, remote_no TEXT)""".trimIndent()
        )
        // Deleting a receipt cascades to its lines, because onConfigure turns on foreign keys.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS pos_lines (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                receipt_local_id INTEGER NOT NULL REFERENCES pos_receipts(id) ON DELETE CASCADE,
                sku TEXT, item TEXT, qty REAL, price REAL, gst_rate REAL,
                amount REAL, tax REAL, total REAL)""".trimIndent()
        )
        // Rows with status 'Open' are the active sessions. posActiveTill takes the newest one, and
        // posCloseTill sets it to 'Closed'.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS pos_till (
                id INTEGER PRIMARY KEY AUTOINCREMENT, opened_at TEXT, closed_at TEXT,
                opening_cash REAL NOT NULL DEFAULT 0, cash_sales REAL NOT NULL DEFAULT 0,
                total_sales REAL NOT NULL DEFAULT 0, closing_cash REAL NOT NULL DEFAULT 0,
                status TEXT NOT NULL DEFAULT 'Open')""".trimIndent()
        )
    }

    // ── Meta / masters ────────────────────────────────────────────────────────
    fun getMeta(key: String): String? =
        readableDatabase.rawQuery("SELECT value FROM meta WHERE key=?", arrayOf(key)).use {
            // Returns null when the key has no row.
            if (it.moveToFirst()) it.getString(0) else null
        }

    /**
     * The value is bound twice because the statement has three placeholders: one for the insert
     * and one for the update branch.
     */
    fun setMeta(key: String, value: String) =
        writableDatabase.execSQL(
            "INSERT INTO meta(key,value) VALUES(?,?) ON CONFLICT(key) DO UPDATE SET value=?",
            arrayOf(key, value, value)
        )

    /**
     * Rows are sorted by nature, then name. A null parent_group comes back as "".
     */
    fun groups(): List<GroupRow> = readableDatabase.rawQuery(
        "SELECT id,name,nature,COALESCE(parent_group,''),sync_state FROM ledger_groups ORDER BY nature,name", null).use { c ->
        val l = mutableListOf<GroupRow>(); while (c.moveToNext()) l.add(GroupRow(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4))); l
    }

    /**
     * Inserts a new group or updates the existing one with the same name. Either way sync_state is
     * set to 0, so an edited group is picked up by unsyncedGroups again.
     */
    fun upsertGroup(name: String, nature: String, parent: String): Long {
        writableDatabase.execSQL(
            """INSERT INTO ledger_groups(name,nature,parent_group,sync_state,updated_at) VALUES(?,?,?,0,?)
               ON CONFLICT(name) DO UPDATE SET nature=?,parent_group=?,sync_state=0,updated_at=?""",
            arrayOf(name, nature, parent, nowIso(), nature, parent, nowIso())
        )
        // execSQL returns no row id, so the id is read back by name. It is -1 only if no row with
        // that name exists.
        return idOf("ledger_groups", "name", name)
    }

    /**
     * A null remote_id becomes Kotlin null through isNull. A null gstin is returned as "".
     */
    fun ledgers(): List<LedgerRow> = readableDatabase.rawQuery(
        "SELECT id,name,group_name,opening_balance,opening_type,COALESCE(gstin,''),remote_id,sync_state FROM ledgers ORDER BY name", null).use { c ->
        val l = mutableListOf<LedgerRow>(); while (c.moveToNext()) l.add(LedgerRow(
            c.getLong(0), c.getString(1), c.getString(2), c.getDouble(3), c.getString(4),
            c.getString(5), if (c.isNull(6)) null else c.getLong(6), c.getInt(7))); l
    }

    fun ledgerNames(): List<String> = readableDatabase.rawQuery(
        "SELECT name FROM ledgers ORDER BY name", null).use { c -> val l = mutableListOf<String>(); while (c.moveToNext()) l.add(c.getString(0)); l }

    /**
     * Same upsert-by-name pattern as upsertGroup. The first seven bound values fill the insert and
     * the last six fill the update, in column order.
     */
    fun upsertLedger(
        name: String, group: String, opening: Double, openingType: String, gstin: String, notes: String = ""
    ): Long {
        writableDatabase.execSQL(
            """INSERT INTO ledgers(name,group_name,opening_balance,opening_type,gstin,notes,sync_state,updated_at)
               VALUES(?,?,?,?,?,?,0,?)
               ON CONFLICT(name) DO UPDATE SET group_name=?,opening_balance=?,opening_type=?,gstin=?,notes=?,sync_state=0,updated_at=?""",
            arrayOf(name, group, opening, openingType, gstin, notes, nowIso(),
                group, opening, openingType, gstin, notes, nowIso())
        )
        return idOf("ledgers", "name", name)
    }

    /**
     * Only the ledger row is deleted. Voucher entries that name it stay, because they refer to it
     * by text. groupTotals then files their movement under "Current Assets".
     */
    fun deleteLedger(id: Long) { writableDatabase.delete("ledgers", "id=?", arrayOf(id.toString())) }

    // ── Vouchers — double-entry enforced ──────────────────────────────────────
    fun saveVoucher(v: VoucherDraft): Long {
        // Example: debits 0.1 and 0.2 give td 0.3 after the outer round2, so a single 0.3 credit
        // passes the check.
        val td = AccountingCalc.round2(v.lines.sumOf { AccountingCalc.round2(it.debit) })
        val tc = AccountingCalc.round2(v.lines.sumOf { AccountingCalc.round2(it.credit) })
        // The totals are summed from the lines as they are stored (each rounded), then rounded
        // again before the equality check, so floating-point noise cancels out. For example, Dr
        // 0.1 + 0.2 sums to 0.30000000000000004, and Cr 0.3 must still match it. The exception
        // message carries both totals so the caller can show the difference.
        check(td == tc) { "Voucher is out of balance (Dr %.2f vs Cr %.2f).".format(td, tc) }
        // A voucher whose lines are all zero is balanced, but it is rejected here.
        check(td != 0.0) { "Voucher has no amounts." }
        val db = writableDatabase
        // The header and all its lines commit together. If any insert throws, endTransaction runs
        // without success having been set, and the whole voucher is rolled back.
        db.beginTransaction()
        try {
            // The returned row id becomes voucher_local_id for each line. Null optional fields are
            // stored as "" rather than NULL.
            val voucherId = db.insert("vouchers", null, ContentValues().apply {
                put("voucher_type", v.voucherType); put("voucher_no", v.voucherNo ?: "")
                put("voucher_date", v.date); put("party", v.party ?: ""); put("narration", v.narration ?: "")
                put("total_debit", td); put("total_credit", tc); put("sync_state", 0); put("updated_at", nowIso())
            })
            for (line in v.lines) db.insert("voucher_entries", null, ContentValues().apply {
                put("voucher_local_id", voucherId); put("ledger", line.ledger)
                // Each line is stored with the same rounded values that were summed, so the stored
                // lines add up to total_debit and total_credit.
                put("debit", AccountingCalc.round2(line.debit)); put("credit", AccountingCalc.round2(line.credit))
                put("narration", line.narration ?: ""); put("bill_ref", line.billRef ?: "")
            })
            db.setTransactionSuccessful()
            // Returning inside try still runs the finally block. Because success was already set,
            // endTransaction commits.
            return voucherId
        } finally { db.endTransaction() }
    }

    /**
     * Entries go with the voucher through the ON DELETE CASCADE on voucher_entries.
     */
    fun deleteVoucher(id: Long) { writableDatabase.delete("vouchers", "id=?", arrayOf(id.toString())) }

    /**
     * Dates are compared as text and both ends are inclusive, so the range holds only when
     * voucher_date and the bounds use the same fixed-width, year-first format. Newest rows come
     * first, and rows on the same date are ordered by higher id first. total_debit is shown as the
     * voucher amount.
     */
    fun dayBook(fromDate: String, toDate: String): List<VoucherRow> = readableDatabase.rawQuery(
        """SELECT id,voucher_type,COALESCE(voucher_no,''),voucher_date,COALESCE(party,''),COALESCE(narration,''),total_debit,sync_state
               FROM vouchers WHERE voucher_date>=? AND voucher_date<=? ORDER BY voucher_date DESC, id DESC""",
        arrayOf(fromDate, toDate)
    ).use { c -> val l = mutableListOf<VoucherRow>(); while (c.moveToNext()) l.add(VoucherRow(
        c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5),
        c.getDouble(6), c.getInt(7))); l }

    /**
     * Lines come back in the order they were inserted, since ids increase.
     */
    fun voucherLines(voucherId: Long): List<EntryLine> = readableDatabase.rawQuery(
        "SELECT ledger,debit,credit,COALESCE(narration,''),COALESCE(bill_ref,'') FROM voucher_entries WHERE voucher_local_id=? ORDER BY id",
        arrayOf(voucherId.toString())
    ).use { c -> val l = mutableListOf<EntryLine>(); while (c.moveToNext()) l.add(EntryLine(
        c.getString(0), c.getDouble(1), c.getDouble(2), c.getString(3), c.getString(4))); l }

    // ── Reports ───────────────────────────────────────────────────────────────
    fun trialBalance(): List<TrialRow> {
        // Ledger names join two maps: one from each ledger to its signed opening and group, and
        // one from each ledger to its Dr−Cr movement over all entries. AccountingCalc.trialBalance
        // then combines them.
        val db = readableDatabase
        val openings = HashMap<String, Pair<Double, String>>()
        db.rawQuery("SELECT name,group_name,opening_balance,opening_type FROM ledgers", null).use { c ->
            while (c.moveToNext()) openings[c.getString(0)] =
                AccountingCalc.signedOpening(c.getDouble(2), c.getString(3)) to c.getString(1)
        }
        val moves = HashMap<String, Double>() // raw Dr - Cr
        // GROUP BY returns only ledgers that have entries. COALESCE covers a SUM over NULL values.
        db.rawQuery(
            "SELECT ledger, COALESCE(SUM(debit),0)-COALESCE(SUM(credit),0) FROM voucher_entries GROUP BY ledger", null
        ).use { c -> while (c.moveToNext()) moves[c.getString(0)] = c.getDouble(1) }
        return AccountingCalc.trialBalance(openings, moves)
    }

    /**
     * Returns the rounded opening, one row per entry with the running balance after it, and the
     * rounded closing balance. An unknown ledger name starts from 0.0. Example: if signedOpening
     * gives 100, then Dr 50 and Cr 30 give running values 150 and 120, and the result is (100,
     * rows, 120).
     */
    fun ledgerStatement(ledger: String): Triple<Double, List<LedgerStmtRow>, Double> {
        val db = readableDatabase
        var running = db.rawQuery("SELECT opening_balance,opening_type FROM ledgers WHERE name=?", arrayOf(ledger)).use {
            if (it.moveToFirst()) AccountingCalc.signedOpening(it.getDouble(0), it.getString(1)) else 0.0
        }
        val opening = running
        val rows = mutableListOf<LedgerStmtRow>()
        // Entries are ordered by voucher date, then voucher id, so entries on the same day follow
        // posting order.
        db.rawQuery(
            """SELECT v.voucher_date,v.voucher_type,COALESCE(v.voucher_no,''),e.debit,e.credit,COALESCE(v.party,'')
               FROM voucher_entries e JOIN vouchers v ON v.id=e.voucher_local_id
               WHERE e.ledger=? ORDER BY v.voucher_date, v.id""", arrayOf(ledger)
        ).use { c ->
            while (c.moveToNext()) {
                val dr = c.getDouble(3); val cr = c.getDouble(4)
                // running stays unrounded and is rounded only for output, so rounding error does
                // not build up across rows.
                running += dr - cr
                rows.add(LedgerStmtRow(c.getString(0), c.getString(1), c.getString(2), c.getString(5), dr, cr,
                    AccountingCalc.round2(running)))
            }
        }
        return Triple(AccountingCalc.round2(opening), rows, AccountingCalc.round2(running))
    }

    /** (group, nature, signed balance) — signed = Dr − Cr net. */
    fun groupTotals(): List<Triple<String, String, Double>> {
        val db = readableDatabase
        val natures = HashMap<String, String>()
        db.rawQuery("SELECT name,nature FROM ledger_groups", null).use { c ->
            while (c.moveToNext()) natures[c.getString(0)] = c.getString(1) }
        // A linked map keeps groups in the order they are first met while walking the signed map,
        // which is not sorted.
        val nets = linkedMapOf<String, Double>() // group → net
        val group = HashMap<String, String>(); val signed = HashMap<String, Double>()
        db.rawQuery("SELECT name,group_name,opening_balance,opening_type FROM ledgers", null).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0); group[name] = c.getString(1)
                signed[name] = AccountingCalc.signedOpening(c.getDouble(2), c.getString(3))
            }
        }
        db.rawQuery(
            "SELECT ledger, COALESCE(SUM(debit),0)-COALESCE(SUM(credit),0) FROM voucher_entries GROUP BY ledger", null
        ).use { c ->
            while (c.moveToNext()) {
                // A ledger that has entries but no ledgers row starts from 0.0.
                val l = c.getString(0); signed[l] = (signed[l] ?: 0.0) + c.getDouble(1)
            }
        }
        // A ledger with no known group (for example, entries left behind by deleteLedger) is added
        // into "Current Assets".
        for ((ledger, net) in signed) nets.merge(group[ledger] ?: "Current Assets", net) { a, b -> a + b }
        // A group name that is not in ledger_groups is reported with the nature "Assets".
        return nets.map { (g, net) -> Triple(g, natures[g] ?: "Assets", AccountingCalc.round2(net)) }
    }

    /**
     * Both statements re-run groupTotals, so each call reflects the current data.
     */
    fun balanceSheet(): Financials = AccountingCalc.balanceSheet(groupTotals())
    fun profitAndLoss(): Financials = AccountingCalc.profitAndLoss(groupTotals())

    // ── Sync bookkeeping ─────────────────────────────────────────────────────
    fun counts(): Totals {
        val db = readableDatabase
        // Returns 0 when the query gives no row.
        fun c(sql: String): Long = db.rawQuery(sql, null).use { if (it.moveToFirst()) it.getLong(0) else 0L }
        // Counts pending groups, ledgers and vouchers only. Pending POS receipts are counted
        // separately by posPendingCount.
        val unsynced = c("SELECT COUNT(*) FROM ledgers WHERE sync_state=0") +
                c("SELECT COUNT(*) FROM vouchers WHERE sync_state=0") +
                c("SELECT COUNT(*) FROM ledger_groups WHERE sync_state=0")
        return Totals(
            c("SELECT COUNT(*) FROM ledger_groups"), c("SELECT COUNT(*) FROM ledgers"),
            c("SELECT COUNT(*) FROM vouchers"), unsynced
        )
    }

    fun unsyncedGroups(): List<GroupUnsync> = readableDatabase.rawQuery(
        "SELECT id,name,nature,COALESCE(parent_group,'') FROM ledger_groups WHERE sync_state=0", null).use { c ->
        val l = mutableListOf<GroupUnsync>(); while (c.moveToNext()) l.add(GroupUnsync(c.getLong(0), c.getString(1), c.getString(2), c.getString(3))); l }

    fun unsyncedLedgers(): List<LedgerUnsync> = readableDatabase.rawQuery(
        "SELECT id,name,group_name,opening_balance,opening_type,COALESCE(gstin,'') FROM ledgers WHERE sync_state=0", null).use { c ->
        val l = mutableListOf<LedgerUnsync>(); while (c.moveToNext()) l.add(LedgerUnsync(c.getLong(0), c.getString(1), c.getString(2), c.getDouble(3), c.getString(4), c.getString(5))); l }

    /** Unsynced voucher headers, each with its lines. */
    fun unsyncedVouchers(): List<Pair<VoucherRow, List<EntryLine>>> {
        val hdrs = readableDatabase.rawQuery(
            "SELECT id,voucher_type,COALESCE(voucher_no,''),voucher_date,COALESCE(party,''),COALESCE(narration,''),total_debit,sync_state FROM vouchers WHERE sync_state=0", null).use { c ->
            val l = mutableListOf<VoucherRow>(); while (c.moveToNext()) l.add(VoucherRow(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getDouble(6), c.getInt(7))); l }
        // Runs one lines query per pending voucher.
        return hdrs.map { it to voucherLines(it.id) }
    }

    /**
     * The table name goes straight to update(). It only works on tables that have a remote_id
     * column, so receipts use markReceiptSynced instead. A null remoteId clears remote_id.
     */
    fun markSynced(table: String, id: Long, remoteId: Long?) {
        val cv = ContentValues().apply { put("sync_state", 1); if (remoteId != null) put("remote_id", remoteId) else putNull("remote_id") }
        writableDatabase.update(table, cv, "id=?", arrayOf(id.toString()))
    }

    /**
     * A new name is inserted as already synced, together with its remote_id. For an existing name,
     * only remote_id and sync_state change, and only when the local row is already synced, so a
     * pending local edit keeps its values and stays pending.
     */
    fun mergeRemoteLedger(remoteId: Long, name: String, group: String, opening: Double, otype: String, gstin: String) {
        writableDatabase.execSQL(
            """INSERT INTO ledgers(name,group_name,opening_balance,opening_type,gstin,remote_id,sync_state,updated_at)
               VALUES(?,?,?,?,?,?,1,?)
               ON CONFLICT(name) DO UPDATE SET remote_id=?, sync_state=1 WHERE ledgers.sync_state=1""",
            arrayOf(name, group, opening, otype, gstin, remoteId, nowIso(), remoteId)
        )
    }

    // ── POS / Market (offline till) ───────────────────────────────────────────
    fun posProducts(filter: String = ""): List<PosProduct> {
        // The trimmed filter is wrapped in %. An empty filter matches every product because sku
        // and name are NOT NULL. SQLite's LIKE ignores ASCII case by default.
        val f = "%${filter.trim()}%"
        return readableDatabase.rawQuery(
            "SELECT sku,name,COALESCE(category,''),price,gst_rate,stock FROM pos_products " +
                "WHERE sku LIKE ? OR name LIKE ? OR category LIKE ? ORDER BY category,name LIMIT 400",
            arrayOf(f, f, f)
        ).use { c -> val l = mutableListOf<PosProduct>()
            while (c.moveToNext()) l.add(PosProduct(c.getString(0), c.getString(1), c.getString(2), c.getDouble(3), c.getDouble(4), c.getDouble(5))); l }
    }

    /**
     * Sets stock to the given value, whereas checkout decrements it.
     */
    fun upsertPosProduct(sku: String, name: String, category: String, price: Double, gst: Double, stock: Double) {
        writableDatabase.execSQL(
            """INSERT INTO pos_products(sku,name,category,price,gst_rate,stock) VALUES(?,?,?,?,?,?)
               ON CONFLICT(sku) DO UPDATE SET name=?,category=?,price=?,gst_rate=?,stock=?""",
            arrayOf(sku, name, category, price, gst, stock, name, category, price, gst, stock)
        )
    }

    /**
     * On a fresh cursor, moveToNext lands on the first row, so this reads the newest open session
     * or returns null.
     */
    fun posActiveTill(): TillRow? = readableDatabase.rawQuery(
        "SELECT id,opened_at,opening_cash,cash_sales,total_sales FROM pos_till WHERE status='Open' ORDER BY id DESC LIMIT 1", null
    ).use { if (it.moveToNext()) TillRow(it.getLong(0), it.getString(1), it.getDouble(2), it.getDouble(3), it.getDouble(4)) else null }

    fun posOpenTill(openingCash: Double): Long {
        // Allows only one open session at a time; the caller must close the current one first.
        check(posActiveTill() == null) { "A till session is already open — close it first." }
        return writableDatabase.insert("pos_till", null, ContentValues().apply {
            put("opened_at", nowIso()); put("opening_cash", openingCash); put("status", "Open") })
    }

    /** Returns (expected, counted, diff). */
    fun posCloseTill(counted: Double): Triple<Double, Double, Double> {
        val t = posActiveTill() ?: error("No open till session.")
        // Only cash sales count toward expected cash. Example: opening 500 and cash sales 1200.5
        // give expected 1700.5, and a count of 1690 gives a diff of -10.5.
        val expected = AccountingCalc.round2(t.openingCash + t.cashSales)
        writableDatabase.execSQL(
            "UPDATE pos_till SET status='Closed', closed_at=?, closing_cash=? WHERE id=?",
            arrayOf(nowIso(), counted, t.id)
        )
        return Triple(expected, counted, AccountingCalc.round2(counted - expected))
    }

    /** Lines: (sku, qty). Persists receipt + lines, deducts stock, accrues till totals — atomically. */
    fun posCheckout(lines: List<Pair<String, Double>>, payMode: String, phone: String, discPct: Double): PosReceipt {
        check(lines.isNotEmpty()) { "Add at least one line." }
        val db = writableDatabase
        val date = nowIso()
        // Characters 2–9 of the timestamp, with dashes removed, give yyMMdd. Characters 11–18,
        // with colons removed, give HHmmss. The result is M-yyMMdd-HHmmss.
        val receiptNo = "M-${date.substring(2, 10).replace("-", "")}-${date.substring(11, 19).replace(":", "")}"
        var totalSub = 0.0; var totalTax = 0.0
        val receiptLines = mutableListOf<PosReceiptLine>()
        db.beginTransaction()
        try {
            for ((sku, qty) in lines) {
                // The sku is looked up exactly, ignoring case, so neither a partial or name match
                // nor the search's 400-row cap decides what is sold. An unknown sku throws inside
                // the transaction, so nothing from this checkout is written.
                val p = db.rawQuery("SELECT sku,name,COALESCE(category,''),price,gst_rate,stock FROM pos_products WHERE sku=? COLLATE NOCASE", arrayOf(sku))
                    .use { c -> if (c.moveToFirst()) PosProduct(c.getString(0), c.getString(1), c.getString(2), c.getDouble(3), c.getDouble(4), c.getDouble(5)) else null }
                    ?: error("Unknown product: $sku")
                // The discount percentage is applied line by line through posLine, and the
                // unrounded amounts are added to the running totals.
                val (amount, tax, total) = AccountingCalc.posLine(p.price, qty, p.gstRate, discPct)
                totalSub += amount; totalTax += tax
                receiptLines.add(PosReceiptLine(p.sku, p.name, qty, p.price, p.gstRate, amount, tax, total))
            }
            // The grand total is the rounded sum of subtotal and tax, not the sum of the line
            // totals.
            val grand = AccountingCalc.round2(totalSub + totalTax)
            val rid = db.insert("pos_receipts", null, ContentValues().apply {
                put("receipt_no", receiptNo); put("dt", date); put("subtotal", AccountingCalc.round2(totalSub))
                put("tax", AccountingCalc.round2(totalTax)); put("total", grand); put("payment_mode", payMode)
                put("phone", phone); put("discount_pct", discPct); put("sync_state", 0) })
            for (l in receiptLines) {
                db.insert("pos_lines", null, ContentValues().apply {
                    put("receipt_local_id", rid); put("sku", l.sku); put("item", l.item); put("qty", l.qty)
                    put("price", l.price); put("gst_rate", l.gstRate); put("amount", l.amount)
                    put("tax", l.tax); put("total", l.total) })
                // l.sku is the product's stored sku, not the typed one, so a case-insensitive
                // match still decrements the correct row.
                db.execSQL("UPDATE pos_products SET stock = stock - ? WHERE sku = ?", arrayOf(l.qty, l.sku))
            }
            // Without an open till, the sale is still saved, but no session total changes.
            val till = posActiveTill()
            if (till != null) {
                db.execSQL("UPDATE pos_till SET total_sales = total_sales + ? WHERE id=?", arrayOf(grand, till.id))
                // Only a payment mode spelled exactly "Cash" adds to cash_sales, which is what
                // posCloseTill expects to find in the drawer; every mode adds to total_sales.
                if (payMode == "Cash") db.execSQL("UPDATE pos_till SET cash_sales = cash_sales + ? WHERE id=?", arrayOf(grand, till.id))
            }
            db.setTransactionSuccessful()
            return PosReceipt(rid, receiptNo, date, AccountingCalc.round2(totalSub), AccountingCalc.round2(totalTax), grand, payMode, receiptLines)
        } finally { db.endTransaction() }
    }

    /**
     * The newest receipts come first, by id. The limit is bound as text.
     */
    fun posRecent(limit: Int = 15): List<PosRecentRow> = readableDatabase.rawQuery(
        "SELECT receipt_no,dt,total,COALESCE(payment_mode,''),sync_state FROM pos_receipts ORDER BY id DESC LIMIT ?",
        arrayOf(limit.toString())
    ).use { c -> val l = mutableListOf<PosRecentRow>()
        while (c.moveToNext()) l.add(PosRecentRow(c.getString(0), c.getString(1), c.getDouble(2), c.getString(3), c.getInt(4))); l }

    /** sync_state=0 receipts → list of (localId, lines[(sku,qty)]). */
    fun unsyncedReceipts(): List<Pair<Long, List<Pair<String, Double>>>> {
        // Receipts come oldest first. Only sku and qty are sent for each line; payment mode, phone
        // and discount come from receiptMeta.
        val ids = readableDatabase.rawQuery(
            "SELECT id FROM pos_receipts WHERE sync_state=0 ORDER BY id", null).use { c ->
            val l = mutableListOf<Long>(); while (c.moveToNext()) l.add(c.getLong(0)); l }
        return ids.map { rid ->
            val ls = readableDatabase.rawQuery(
                "SELECT sku,qty FROM pos_lines WHERE receipt_local_id=?", arrayOf(rid.toString())
            ).use { c -> val l = mutableListOf<Pair<String, Double>>(); while (c.moveToNext()) l.add(c.getString(0) to c.getDouble(1)); l }
            rid to ls
        }
    }

    /**
     * A missing receipt returns ("Cash", "", 0.0). A null payment_mode is read as "Cash".
     */
    fun receiptMeta(rid: Long): Triple<String, String, Double> = readableDatabase.rawQuery(
        "SELECT COALESCE(payment_mode,'Cash'),COALESCE(phone,''),discount_pct FROM pos_receipts WHERE id=?", arrayOf(rid.toString())
    ).use { if (it.moveToNext()) Triple(it.getString(0), it.getString(1), it.getDouble(2)) else Triple("Cash", "", 0.0) }

    fun markReceiptSynced(rid: Long, remoteNo: String?) {
        // A null remoteNo is stored as NULL, but the receipt still counts as synced.
        writableDatabase.execSQL("UPDATE pos_receipts SET sync_state=1, remote_no=? WHERE id=?", arrayOf(remoteNo, rid))
    }

    fun posPendingCount(): Long = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM pos_receipts WHERE sync_state=0", null).use { if (it.moveToFirst()) it.getLong(0) else 0L }

    /**
     * The table and column names are placed into the SQL text as they are given, and only the
     * value is bound. Returns -1 when no row matches.
     */
    private fun idOf(table: String, col: String, value: String): Long =
        readableDatabase.rawQuery("SELECT id FROM $table WHERE $col=?", arrayOf(value)).use {
            if (it.moveToFirst()) it.getLong(0) else -1
        }
}
