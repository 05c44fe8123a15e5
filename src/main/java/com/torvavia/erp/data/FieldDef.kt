/*
 * Holds one serializable field definition.
 */
package com.torvavia.erp.data

import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as optional text without choices.
 */
@Serializable
data class FieldDef(
  val name: String = "",
  val type: String = "text",
  val required: Boolean = false,
  val choices: List<String> = emptyList(),
)
