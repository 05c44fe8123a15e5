/*
 * Renders one record's card body as a bold title line followed by one muted line per detail field.
 * Lines appear in the order of detailFields, each labelled with pretty(field).
 */
package com.torvavia.erp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

/** A record card's content: the title, then one pretty-named value per detail field that has one. */
@Composable
internal fun ColumnScope.RecordDetailsContent(title: String, detailFields: List<String>, rec: JsonObject) {
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, maxLines = 1)
        for (field in detailFields) {
            // Fields where text gives null are skipped without a line, so a record with none of
            // the listed fields shows only its title.
            val value = rec.text(field) ?: continue
            // maxLines = 1 keeps each detail to a single line.
            Text("${pretty(field)}: $value", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
        }
    }
}
