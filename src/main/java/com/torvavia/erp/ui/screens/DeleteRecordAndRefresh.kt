package com.torvavia.erp.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.erp.data.Repo
import kotlinx.serialization.json.JsonObject

/** Delete the record being edited (no-op if there's no id); close the form and refresh. */
internal suspend fun deleteRecordAndRefresh(
    target: FormTarget, module: String, formTarget: MutableState<FormTarget?>,
    loading: MutableState<Boolean>, records: MutableState<List<JsonObject>>,
) {
    // Throws if [target] is not an Edit, so this is only for the edit form.
    val editing = (target as FormTarget.Edit).record
    // If the record has no id, nothing is deleted and the form stays open.
    val id = editing.text("id") ?: return
    Repo.deleteRecord(module, id)
    formTarget.value = null; reloadRecords(module, loading, records)
}
