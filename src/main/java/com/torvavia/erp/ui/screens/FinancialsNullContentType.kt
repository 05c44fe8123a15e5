/*
 * A content-type function that returns null for every item.
 */
package com.torvavia.erp.ui.screens

internal object FinancialsNullContentType : (Any?) -> Any? {
    override fun invoke(_item: Any?): Any? = null
}
