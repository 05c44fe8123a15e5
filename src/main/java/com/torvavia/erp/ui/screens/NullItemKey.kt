package com.torvavia.erp.ui.screens

/** Per-item lambda for LazyColumn items that always returns null. */
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every item gets the same null result.
     */
    override fun invoke(item: Any?): Any? = null
}
