/*
 * Turns a list index into the content type of the statement line at that index.
 */
package com.torvavia.erp.ui.screens

import com.torvavia.erp.offline.StmtLine

internal class FinancialsLineContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<StmtLine>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
