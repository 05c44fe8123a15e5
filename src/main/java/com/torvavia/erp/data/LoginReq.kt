/*
 * Pairs an email with a password.
 */
package com.torvavia.erp.data

import kotlinx.serialization.Serializable

/**
 * Both fields lack defaults, so decoding fails unless both are present.
 */
@Serializable
data class LoginReq(val email: String, val password: String)
