/*
 * Draws the voucher row at a given index of the list it was built with inside an elevated card on
 * the theme's surface color, as one lazy list item.
 */
package com.torvavia.erp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.torvavia.erp.offline.VoucherRow

internal class DayBookItem(private val items: List<VoucherRow>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the list, or this lookup throws.
        val row = items[index]
        ElevatedCard(colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            DayBookRowContent(row)
        }
    }
}
