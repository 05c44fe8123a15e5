/*
 * Turns a list index into the key computed for the statement line at that index.
 */
package com.torvavia.erp.ui.screens

import com.torvavia.erp.offline.StmtLine

internal class FinancialsLineKey(
    private val key: (Any) -> Any,
    private val items: List<StmtLine>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
