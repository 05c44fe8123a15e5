/*
 * Holds one user's account and organization fields as a serializable value with defaults
 * throughout.
 */
package com.torvavia.erp.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing keys; absent id stays null.
 */
@Serializable
data class User(
    val id: Int? = null,
    val email: String = "",
    val name: String = "",
    val role: String = "",
    val tenant: String = "",
    val organization_name: String = "",
    val avatar_url: String = ""
)
