package com.torvavia.erp.ui.screens

import kotlinx.serialization.json.JsonObject

/**
 * Whether the form starts blank (Create) or is pre-filled from an
 * existing record (Edit).
 */
internal sealed interface FormTarget {
    data object Create : FormTarget
    /**
     * Holds the whole record as a JsonObject, not individual typed fields.
     */
    data class Edit(val record: JsonObject) : FormTarget
}
