/*
 * A key function that returns null for every item given.
 */
package com.torvavia.erp.ui.screens

internal object FinancialsNullKey : (Any?) -> Any? {
    override fun invoke(_item: Any?): Any? = null
}
