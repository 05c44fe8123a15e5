package com.torvavia.erp.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.erp.data.Repo
import kotlinx.serialization.json.JsonObject

/** Save the form (with the edited record's id, or none for a new one); on success close the form and refresh, otherwise show an error. */
internal suspend fun saveRecordAndRefresh(
    target: FormTarget, module: String, values: Map<String, String>,
    saving: MutableState<Boolean>, error: MutableState<String?>,
    formTarget: MutableState<FormTarget?>, loading: MutableState<Boolean>,
    records: MutableState<List<JsonObject>>,
) {
    // Clear the earlier error up front so a stale message isn't shown while this save runs.
    saving.value = true; error.value = null
    val editing = (target as? FormTarget.Edit)?.record
    // A null id means a new record; an edited record without an "id" is also sent with none.
    val ok = Repo.saveRecord(module, editing?.text("id"), values)
    saving.value = false
    // The form closes only on success, so a failed save keeps the entered values.
    if (ok) { formTarget.value = null; reloadRecords(module, loading, records) }
    else error.value = "Couldn't save — check the required fields."
}
