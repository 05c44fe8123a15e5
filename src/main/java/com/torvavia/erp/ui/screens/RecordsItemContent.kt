/*
 * Renders one tappable card per lazy-list index from the records given at construction, passing
 * the shared error and form-target states on to EditRecordAction and the title and detail fields
 * on to RecordDetailsContent.
 */
package com.torvavia.erp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import kotlinx.serialization.json.JsonObject

/**
 * The `items` block of the records list: one ElevatedCard per record, titled by
 * *titleField*, else "#id", else "Record"; tapping the card opens the record.
 */
internal class RecordsItemContent(
    private val items: List<JsonObject>,
    private val titleField: String?,
    private val errorState: MutableState<String?>,
    private val formTargetState: MutableState<FormTarget?>,
    private val detailFields: List<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, because List.get throws for any index outside it.
        val item = items[index]
        // Each step falls back on null: with titleField "name" yielding null and id "42", the
        // title is "#42".
        val title = titleField?.let { f -> item.text(f) } ?: item.text("id")?.let { "#$it" } ?: "Record"
        // Keyed on item only, so the action is rebuilt when the record changes, not when the
        // states do.
        val open = remember(item) { EditRecordAction(item, errorState, formTargetState) }
        ElevatedCard(
            modifier = Modifier.fillMaxWidth().clickable(onClick = open),
            colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            RecordDetailsContent(title, detailFields, item)
        }
    }
}
