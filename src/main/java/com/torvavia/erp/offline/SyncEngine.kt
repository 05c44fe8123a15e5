/*
 * Pushes locally queued ledger groups, ledgers, vouchers with their entry lines and POS receipts
 * to the backend, and pulls remote ledgers and storefront products into the LocalStore. sync()
 * runs the phases in a fixed order: groups, ledgers, vouchers, ledger pull, receipts, product
 * pull, then the last_sync stamp. Each pushed row is marked synced only after a successful
 * response, so failed rows stay queued for the next run. A 401–403 reply ends the run at once, and
 * the counters reached so far are returned.
 */
package com.torvavia.erp.offline

import com.torvavia.erp.data.Net
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Queue-based sync between the on-device store and the backend. Push direction
 * sends every un-synced row; pull direction merges the remote ledgers and POS
 * products back into the local store.
 *
 * Server-assigned ids from create responses are stored with the synced rows.
 */
class SyncEngine(private val store: LocalStore) {

    /**
     * Counts successful pushes per kind plus merged remote ledgers; receipts and products are not
     * counted, and error is null only when the run reached the end.
     */
    data class SyncResult(
        val pushedGroups: Int, val pushedLedgers: Int, val pushedVouchers: Int,
        val pulledLedgers: Int, val error: String?
    ) { val pushed get() = pushedGroups + pushedLedgers + pushedVouchers }

    suspend fun isOnline(): Boolean = try {
        // Any 4xx still shows the server answered, so it counts as online: 200 or 401 gives true,
        // while 500 or a thrown exception gives false.
        val r = Net.api.health(); r.isSuccessful || r.code() in 400..499
    } catch (e: Throwable) { false }

    suspend fun sync(): SyncResult {
        // Declared outside the try so the catch can still report the partial progress made before
        // a failure.
        var g = 0; var l = 0; var v = 0; var pl = 0
        // Exceptions that escape the per-call runCatching wrappers, such as ones from store calls,
        // end here as a result carrying the message.
        return try {
            // ---- Push groups (before ledgers) -------------------------------
            for (grp in store.unsyncedGroups()) {
                val body = buildJsonObject {
                    put("name", grp.name); put("nature", grp.nature); put("parent_group", grp.parent)
                }
                // runCatching turns a network exception into null, so that row is skipped and left
                // unsynced without stopping the loop.
                val r = runCatching { Net.api.createRecord("ledger_groups", body) }.getOrNull()
                // An auth failure skips every later phase, including the pulls and the last_sync
                // stamp.
                if (r != null && r.code() in 401..403) return SyncResult(g, l, v, pl, "Session expired — sign in to sync.")
                // remoteId may be null when the body has no id; the row is still marked synced.
                if (r != null && r.isSuccessful) { store.markSynced("ledger_groups", grp.id, remoteId(r)); g++ }
            }
            // ---- Push ledgers -----------------------------------------------
            for (acc in store.unsyncedLedgers()) {
                val body = buildJsonObject {
                    put("name", acc.name); put("group_name", acc.group)
                    put("opening_balance", acc.opening); put("opening_type", acc.otype); put("gstin", acc.gstin)
                }
                val r = runCatching { Net.api.createRecord("ledgers", body) }.getOrNull()
                if (r != null && r.code() in 401..403) return SyncResult(g, l, v, pl, "Session expired — sign in to sync.")
                if (r != null && r.isSuccessful) { store.markSynced("ledgers", acc.id, remoteId(r)); l++ }
            }
            // ---- Push vouchers with their entry lines -----------------------
            for ((vch, lines) in store.unsyncedVouchers()) {
                val body = buildJsonObject {
                    put("voucher_type", vch.voucherType); put("voucher_no", vch.voucherNo)
                    put("voucher_date", vch.date); put("party", vch.party); put("narration", vch.narration)
                    // Debit and credit both take vch.amount and difference is 0, so the voucher is
                    // sent as balanced.
                    put("total_debit", vch.amount); put("total_credit", vch.amount)
                    put("difference", 0); put("source_ref", "android-offline"); put("status", "Posted")
                }
                val r = runCatching { Net.api.createRecord("vouchers", body) }.getOrNull()
                if (r != null && r.code() in 401..403) return SyncResult(g, l, v, pl, "Session expired — sign in to sync.")
                if (r != null && r.isSuccessful) {
                    // When the local voucher_no is blank, use the one the server
                    // assigned so the entry lines link to the stored record.
                    val resp = parseBody(r)
                    val rec  = resp?.get("record") as? JsonObject
                    // The body is read once through parseBody, so the id is taken from resp here
                    // instead of calling remoteId(r), which would read the body again.
                    val remoteId = resp?.get("id")?.jsonPrimitive?.longOrNull
                               ?: rec?.get("id")?.jsonPrimitive?.longOrNull
                    // Example: a local "" with a server "V-12" gives "V-12"; with no server value
                    // it stays blank.
                    val finalNo = vch.voucherNo.ifBlank { rec?.get("voucher_no")?.jsonPrimitive?.content ?: vch.voucherNo }
                    var linesOk = true
                    for (e in lines) {
                        val eb = buildJsonObject {
                            put("voucher_no", finalNo); put("ledger", e.ledger); put("debit", e.debit)
                            put("credit", e.credit); put("narration", e.narration); put("bill_ref", e.billRef)
                        }
                        // The voucher is marked synced only when every entry line was accepted;
                        // otherwise it stays queued and is pushed again on the next sync.
                        if (runCatching { Net.api.createRecord("voucher_entries", eb) }.getOrNull()?.isSuccessful != true) linesOk = false
                    }
                    // The entry-line calls are not checked for 401–403, so an auth failure there
                    // only leaves the voucher queued.
                    if (linesOk) { store.markSynced("vouchers", vch.id, remoteId); v++ }
                }
            }
            // ---- Pull ledgers -----------------------------------------------
            runCatching {
                // Asked with the same high limit as the products below, not the default 50, so
                // every remote ledger comes down.
                val remote = Net.api.records("ledgers", 100000).body()?.records.orEmpty()
                // This block sits in runCatching, so a failed pull leaves the later receipt and
                // product phases running.
                for (o in remote) {
                    val name = str(o, "name").takeIf { it.isNotBlank() } ?: continue
                    // A missing or non-numeric id is merged as 0.
                    val rid = longOf(o, "id") ?: 0L
                    store.mergeRemoteLedger(rid, name, str(o, "group_name").ifBlank { "Current Assets" },
                        dblOf(o, "opening_balance"), str(o, "opening_type").ifBlank { "Dr" }, str(o, "gstin"))
                    pl++
                }
            }
            // ---- Push offline POS receipts through the checkout endpoint -----
            for ((rid, lines) in store.unsyncedReceipts()) {
                // A receipt with no lines is marked synced with a null receipt number and is not
                // sent.
                if (lines.isEmpty()) { store.markReceiptSynced(rid, null); continue }
                val (mode, phone, disc) = store.receiptMeta(rid)
                val body = buildJsonObject {
                    put("register", "Mobile Till")
                    put("payment_mode", mode)
                    put("customer_phone", phone)
                    put("discount_pct", disc)
                    put("lines", buildJsonArray {
                        for ((sku, qty) in lines) add(buildJsonObject { put("sku", sku); put("qty", qty) })
                    })
                }
                val r = runCatching { Net.api.posCheckout(body) }.getOrNull()
                if (r != null && r.code() in 401..403) return SyncResult(g, l, v, pl, "Session expired — sign in to sync.")
                if (r != null && r.isSuccessful) {
                    // The receipt is marked synced even when no receipt_no can be read, in which
                    // case null is stored.
                    val receiptNo = runCatching {
                        val parsed = Net.json.parseToJsonElement(r.body()?.string() ?: "{}") as? JsonObject
                        (parsed?.get("receipt") as? JsonObject)?.get("receipt_no")?.jsonPrimitive?.content
                    }.getOrNull()
                    store.markReceiptSynced(rid, receiptNo)
                }
            }
            // ---- Pull storefront products into the offline POS catalogue ------
            runCatching {
                // Rows with a blank sku are skipped; the name falls back to the sku, a missing or
                // bad gst_rate becomes 18.0, and price and stock become 0.0.
                val prods = Net.api.records("storefront_products", 100000).body()?.records.orEmpty()
                for (o in prods) {
                    val psku = str(o, "sku").takeIf { it.isNotBlank() } ?: continue
                    store.upsertPosProduct(
                        psku,
                        str(o, "name").ifBlank { psku },
                        str(o, "category"),
                        dblOf(o, "price"),
                        o["gst_rate"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 18.0,
                        dblOf(o, "stock")
                    )
                }
            }
            // Reached only when no auth abort or escaped exception happened, so last_sync marks a
            // full pass.
            store.setMeta("last_sync", LocalStore.nowIso())
            SyncResult(g, l, v, pl, null)
        } catch (e: Exception) { SyncResult(g, l, v, pl, e.message) }
    }

    /**
     * Returns null for an empty or blank body, a non-object or a parse error; it consumes the
     * body, so it runs at most once per response.
     */
    private fun parseBody(resp: Response<ResponseBody>): JsonObject? = runCatching {
        val s = resp.body()?.string()
        if (s.isNullOrBlank()) null else Net.json.parseToJsonElement(s) as? JsonObject
    }.getOrNull()

    /** Pull the server-assigned id from a create response (top-level or .record). */
    private fun remoteId(resp: Response<ResponseBody>): Long? {
        // Prefers a top-level id, then record.id: {"record":{"id":7}} gives 7, and an unparsable
        // body gives null.
        val obj = parseBody(resp) ?: return null
        obj["id"]?.jsonPrimitive?.longOrNull?.let { return it }
        val rec = obj["record"] as? JsonObject
        return rec?.get("id")?.jsonPrimitive?.longOrNull
    }

    /**
     * A missing key gives ""; a JSON null is a primitive whose content is the text null.
     */
    private fun str(o: JsonObject, k: String) = o[k]?.jsonPrimitive?.content ?: ""
    private fun longOf(o: JsonObject, k: String) = o[k]?.jsonPrimitive?.longOrNull
    /**
     * Example: "12.5" gives 12.5, while "abc" or a missing key gives 0.0.
     */
    private fun dblOf(o: JsonObject, k: String) = o[k]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0
}
