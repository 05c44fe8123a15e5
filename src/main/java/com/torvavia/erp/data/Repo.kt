/*
 * A singleton repository wraps the Net.api calls for sign-in, metrics, catalog config and module
 * records. It turns their responses into plain values. Data calls catch every exception and fall
 * back to an empty map or list, false, or unchanged state. Only login reports a failure, as a
 * Result carrying a message. Login stores the user through Net.saveUser, and logout clears both
 * the cookies and that stored user.
 */
package com.torvavia.erp.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

object Repo {

    // ── Auth ────────────────────────────────────────────────────
    suspend fun login(email: String, password: String): Result<User> = runCatching {
        val resp = Net.api.login(LoginReq(email.trim(), password))
        val user = resp.body()?.user
        if (resp.isSuccessful && user != null) {
            Net.saveUser(user)
            user
        } else {
            // Prefers the server's error text, which a refusal carries in the error body; otherwise
            // shows the HTTP code.
            val error = resp.body()?.error ?: runCatching {
                // If the error body is missing or fails to decode, the inner runCatching yields
                // null, so the code-based message is used instead.
                Net.json.decodeFromString(LoginResp.serializer(), resp.errorBody()!!.string()).error
            }.getOrNull()
            throw Exception(error ?: "Sign in failed (${resp.code()})")
        }
    }

    // ── Data ────────────────────────────────────────────────────
    suspend fun metrics(): Map<String, Int> = runCatching {
        Net.api.metrics().body()?.counts ?: emptyMap()
    }.getOrDefault(emptyMap())

    suspend fun loadCatalog() {
        val mods = runCatching {
            Net.api.config().body()?.modules
        }.getOrNull()
        // A failed call or a missing body keeps the previously loaded modules.
        if (mods != null) Catalog.modules = mods
    }

    suspend fun records(module: String): List<JsonObject> = runCatching {
        Net.api.records(module).body()?.records ?: emptyList()
    }.getOrDefault(emptyList())

    /** Add (null or blank id) or update (id present). */
    suspend fun saveRecord(module: String, id: String?, values: Map<String, String>): Boolean = runCatching {
        val body = buildJsonObject {
            // Every value is sent as a JSON string, so a quantity of "5" goes out as "5", not 5.
            values.forEach { (k, v) -> put(k, JsonPrimitive(v)) }
        }
        // A whitespace-only id such as " " creates a new record.
        val resp = if (!id.isNullOrBlank()) Net.api.updateRecord(module, id, body)
                   else Net.api.createRecord(module, body)
        resp.isSuccessful
    }.getOrDefault(false)

    suspend fun deleteRecord(module: String, id: String): Boolean = runCatching {
        Net.api.deleteRecord(module, id).isSuccessful
    }.getOrDefault(false)

    /** Whether the saved session still works. */
    suspend fun checkSession(): Boolean = runCatching {
        // A non-success status or a thrown error both count as an expired session.
        Net.api.metrics().isSuccessful
    }.getOrDefault(false)

    suspend fun logout() {
        // The logout call's failure is ignored, so local state is always cleared.
        runCatching { Net.api.logout() }
        Net.cookieJar.clear()
        Net.clearUser()
    }
}
