/*
 * Models a login result.
 */
package com.torvavia.erp.data

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so either may be omitted when decoding.
 */
@Serializable
data class LoginResp(
  val user: User? = null,
  val error: String? = null,
)
