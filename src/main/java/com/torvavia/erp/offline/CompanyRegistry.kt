package com.torvavia.erp.offline

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Registry of company books, persisted as a JSON array in
 * SharedPreferences. Each company maps to its own SQLite database
 * (dbName) so books stay isolated.
 */
class CompanyRegistry(context: Context) {
    data class Company(val id: String, val name: String, val dbName: String)

    private val app = context.applicationContext
    private val prefs: SharedPreferences =
        app.getSharedPreferences("finiteerp_companies", Context.MODE_PRIVATE)

    private val list = ArrayList<Company>()
    private var activeId = ""

    init {
        load()
        ensureSeed()
    }

    private fun load() {
        list.clear()
        // Unparsable stored JSON falls back to an empty list, which ensureSeed then treats as a
        // first run.
        val arr = runCatching { JSONArray(prefs.getString("list", "[]") ?: "[]") }
            .getOrElse { JSONArray() }
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Only the array parse is guarded; an entry missing id, name or dbName throws out of
            // init.
            list.add(Company(o.getString("id"), o.getString("name"), o.getString("dbName")))
        }
        activeId = prefs.getString("active", "") ?: ""
    }

    private fun save() {
        val arr = JSONArray()
        for (c in list) arr.put(JSONObject()
            .put("id", c.id).put("name", c.name).put("dbName", c.dbName))
        // List and active id go in one edit, so they are stored together.
        prefs.edit()
            .putString("list", arr.toString())
            .putString("active", activeId)
            .apply()
    }

    /**
     * First run seeds a book named "My Company". If the single
     * database file "erp_company.db" already exists, it is adopted as
     * this first book so no data is lost.
     */
    private fun ensureSeed() {
        if (list.isNotEmpty()) {
            // A stale or empty active id is pointed at the first book here but not saved.
            if (activeId.isEmpty() || list.none { it.id == activeId }) activeId = list[0].id
            return
        }
        if (app.getDatabasePath("erp_company.db").exists()) {
            val c = Company("default", "My Company", "erp_company.db")
            list.add(c); activeId = c.id; save()
        } else {
            create("My Company")
        }
    }

    fun companies(): List<Company> = list.toList()

    /**
     * Init always leaves at least one book, so first() has an entry to return.
     */
    fun active(): Company = list.firstOrNull { it.id == activeId } ?: list.first()

    fun activeDbName(): String = active().dbName

    /** Creates a new book, switches to it, and returns it. */
    fun create(name: String): Company {
        val n = name.trim().ifEmpty { "New Company" }
        // 12 hex characters of a random UUID, also used in the file name, e.g.
        // "erp_company_3f2a9c1b7d4e.db".
        val id = UUID.randomUUID().toString().replace("-", "").take(12)
        val c = Company(id, n, "erp_company_$id.db")
        list.add(c); activeId = id; save()
        return c
    }

    fun setActive(id: String) {
        // Unknown ids are ignored, so activeId keeps naming a listed book.
        if (list.none { it.id == id }) return
        activeId = id; save()
    }
}
