package com.torvavia.erp.ui.screens

import com.torvavia.erp.data.Catalog
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The value of [key] as text; null when the record lacks it or it is null or blank. */
internal fun JsonObject.text(key: String): String? = when (val v = this[key]) {
    null, JsonNull -> null
    is JsonPrimitive -> v.content
    else -> v.toString()
}?.takeIf { it.isNotBlank() }

/** A field name as a reader sees it: "due_date" becomes "Due Date". */
internal fun pretty(field: String): String = Catalog.prettify(field)
