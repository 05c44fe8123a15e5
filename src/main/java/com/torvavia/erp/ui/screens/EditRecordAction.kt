package com.torvavia.erp.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

/** Tap a record to edit: clear any prior error and open the edit form for [rec]. */
internal class EditRecordAction(
    private val rec: JsonObject,
    private val error: MutableState<String?>,
    private val formTarget: MutableState<FormTarget?>,
) : () -> Unit {
    /**
     * Clear the error first so an earlier save failure doesn't appear on this form.
     */
    override fun invoke() { error.value = null; formTarget.value = FormTarget.Edit(rec) }
}
