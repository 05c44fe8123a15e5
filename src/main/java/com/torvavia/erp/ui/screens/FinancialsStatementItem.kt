/*
 * Draws the statement line at a given list index as a row showing its name and amount; the index
 * must be within the list.
 */
package com.torvavia.erp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.torvavia.erp.offline.StmtLine

internal class FinancialsStatementItem(private val items: List<StmtLine>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val line = items[index]
        StmtRow(line.name, line.amount)
    }
}
