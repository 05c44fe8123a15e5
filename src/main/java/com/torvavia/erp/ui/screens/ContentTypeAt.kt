package com.torvavia.erp.ui.screens

/** LazyColumn `contentType` for position [i]: look up the item and use [contentType] on it. */
class ContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * [i] must be a valid index into [items], or the lookup throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
