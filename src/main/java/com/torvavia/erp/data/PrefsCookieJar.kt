package com.torvavia.erp.data

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

/**
 * OkHttp cookie jar kept in SharedPreferences, so the session outlives a restart (BootReceiver and
 * the monitor service read it in a fresh process). Expired cookies are dropped when read.
 */
class PrefsCookieJar(context: Context) : CookieJar {
    private val prefs = context.getSharedPreferences("finiteerp_cookies", Context.MODE_PRIVATE)

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // A new cookie replaces the stored one with the same name, domain and path.
        val kept = load().filterNot { old ->
            cookies.any { it.name == old.name && it.domain == old.domain && it.path == old.path }
        }
        store(kept + cookies)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> = load().filter { it.matches(url) }

    /** The value of the live cookie [name], or null when there is none. */
    @Synchronized
    fun cookieValue(name: String): String? = load().firstOrNull { it.name == name }?.value

    @Synchronized
    fun clear() { prefs.edit().clear().apply() }

    private fun load(): List<Cookie> {
        val arr = runCatching { JSONArray(prefs.getString("cookies", "[]") ?: "[]") }.getOrElse { JSONArray() }
        val now = System.currentTimeMillis()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Cookie.Builder().name(o.getString("name")).value(o.getString("value")).path(o.getString("path")).apply {
                if (o.getBoolean("hostOnly")) hostOnlyDomain(o.getString("domain")) else domain(o.getString("domain"))
                if (o.getBoolean("persistent")) expiresAt(o.getLong("expiresAt"))
                if (o.getBoolean("secure")) secure()
                if (o.getBoolean("httpOnly")) httpOnly()
            }.build()
        }.filter { it.expiresAt > now }
    }

    private fun store(cookies: List<Cookie>) {
        val arr = JSONArray()
        for (c in cookies) arr.put(JSONObject()
            .put("name", c.name).put("value", c.value).put("domain", c.domain).put("path", c.path)
            .put("expiresAt", c.expiresAt).put("persistent", c.persistent).put("hostOnly", c.hostOnly)
            .put("secure", c.secure).put("httpOnly", c.httpOnly))
        prefs.edit().putString("cookies", arr.toString()).apply()
    }
}
