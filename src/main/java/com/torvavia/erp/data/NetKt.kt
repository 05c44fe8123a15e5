@file:JvmName("NetKt")

package com.torvavia.erp.data

/**
 * Retrofit rejects a base URL that does not end in "/".
 */
const val BASE_URL = "https://erp.example/"
