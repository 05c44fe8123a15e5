/*
 * Config payload of module definitions and permissions; absent fields decode as empty.
 */
package com.torvavia.erp.data

import kotlinx.serialization.Serializable

@Serializable
data class ConfigResp(
    val modules: Map<String, ModuleDef> = emptyMap(),
    val permissions: List<String> = emptyList(),
)
