/*
 * Declares the Retrofit HTTP endpoints for config, health, login and logout, metrics, per-module
 * record reads and writes, point-of-sale checkout and file download. Each call is a suspend
 * function returning a Retrofit Response, so HTTP error codes arrive as a status to check rather
 * than as exceptions.
 */
package com.torvavia.erp.data

import kotlinx.serialization.json.JsonObject
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface Api {
    @GET("api/config")
    suspend fun config(): Response<ConfigResp>

    @GET("api/health")
    suspend fun health(): Response<ResponseBody>

    @POST("api/login")
    suspend fun login(@Body body: LoginReq): Response<LoginResp>

    @POST("api/logout")
    suspend fun logout(): Response<ResponseBody>

    @GET("api/metrics")
    suspend fun metrics(): Response<MetricsResp>

    /**
     * Calls that omit limit send limit=50 as a query parameter.
     */
    @GET("api/records/{module}")
    suspend fun records(
        @Path("module") module: String,
        @Query("limit") limit: Int = 50
    ): Response<RecordsResp>

    /**
     * The body is an untyped JsonObject, so this one endpoint can take any module's field set
     * without a model class.
     */
    @POST("api/records/{module}")
    suspend fun createRecord(
        @Path("module") module: String,
        @Body body: JsonObject
    ): Response<ResponseBody>

    @PUT("api/records/{module}/{id}")
    suspend fun updateRecord(
        @Path("module") module: String,
        @Path("id") id: String,
        @Body body: JsonObject
    ): Response<ResponseBody>

    @DELETE("api/records/{module}/{id}")
    suspend fun deleteRecord(
        @Path("module") module: String,
        @Path("id") id: String
    ): Response<ResponseBody>

    /**
     * The checkout payload is also untyped JSON, and the reply comes back as a raw body.
     */
    @POST("api/pos/checkout")
    suspend fun posCheckout(@Body body: JsonObject): Response<ResponseBody>

    /** The newest build the server offers, as AppUpdate's fields. */
    @GET("api/app/latest")
    suspend fun latestApp(): Response<ResponseBody>

    /** Fetches a file, such as an update, streamed rather than held in memory. */
    @Streaming
    @GET
    suspend fun download(@Url url: String): Response<ResponseBody>
}
