/*
 * Sets up one shared HTTP stack and a stored user record. Call init first, because the lateinit
 * fields throw UninitializedPropertyAccessException until it runs. OkHttp sends the cookie jar's
 * cookies and, on state-changing calls, the erp_csrf value. Retrofit builds api on that client
 * with the shared Json converter, which also encodes the saved user.
 */
package com.torvavia.erp.data

import android.content.Context
import android.content.SharedPreferences

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory

import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

import retrofit2.Retrofit

const val BASE_URL = "https://erp.example/"

object Net {
    /**
     * Tolerant parsing skips unknown keys, and a null or unknown enum value falls back to the
     * property's declared default.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true; coerceInputValues = true; isLenient = true; explicitNulls = false
    }

    lateinit var cookieJar: PrefsCookieJar
        private set
    lateinit var api: Api
        private set
    private lateinit var userPrefs: SharedPreferences

    fun init(context: Context) {
        // The application context keeps this singleton from holding on to an activity.
        val app = context.applicationContext
        cookieJar = PrefsCookieJar(app)
        // clearUser wipes every key in this file, so anything else stored here is lost too.
        userPrefs = app.getSharedPreferences("finiteerp_user", Context.MODE_PRIVATE)

        val client = OkHttpClient.Builder()
            .cookieJar(cookieJar)
            // State-changing requests carry the CSRF token taken from the cookie
            .addInterceptor { chain ->
                val req = chain.request()
                val b = req.newBuilder()
                // GET and HEAD requests go out unchanged. A POST, for example, gets X-CSRF-Token
                // only when the cookie exists.
                if (req.method != "GET" && req.method != "HEAD") {
                    val csrf = cookieJar.cookieValue("erp_csrf")
                    if (csrf != null) b.header("X-CSRF-Token", csrf)
                }
                chain.proceed(b.build())
            }
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        api = Retrofit.Builder()
            // The system property points the app at another server, such as the one in stubs/.
            .baseUrl(System.getProperty("finiteerp.baseUrl") ?: BASE_URL)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(Api::class.java)
    }

    fun saveUser(u: User) = userPrefs.edit().putString("u", json.encodeToString(User.serializer(), u)).apply()
    fun savedUser(): User? = userPrefs.getString("u", null)?.let {
        // A stored value that no longer decodes yields null instead of throwing.
        runCatching { json.decodeFromString(User.serializer(), it) }.getOrNull()
    }
    fun clearUser() = userPrefs.edit().clear().apply()
}
