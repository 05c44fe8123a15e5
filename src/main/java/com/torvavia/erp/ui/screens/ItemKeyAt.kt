package com.torvavia.erp.ui.screens

/** LazyColumn `key` for position [i]: look up the item and use [key] on it. */
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * [i] must be a valid index into [items], or the lookup throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
