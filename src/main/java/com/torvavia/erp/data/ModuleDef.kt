/*
 * Serializable definition pairing a label with its fields, both defaulting empty.
 */
package com.torvavia.erp.data

import kotlinx.serialization.Serializable

@Serializable
data class ModuleDef(
    val label: String = "",
    val fields: List<FieldDef> = emptyList()
)
