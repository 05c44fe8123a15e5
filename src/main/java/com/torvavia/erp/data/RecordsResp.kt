package com.torvavia.erp.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A module's records; their fields depend on the module, so each stays a JsonObject.
 */
@Serializable
data class RecordsResp(val records: List<JsonObject> = emptyList())
