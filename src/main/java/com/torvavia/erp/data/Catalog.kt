/*
 * Resolves module keys to display labels, preferring a non-blank label from the shared modules map
 * and otherwise reformatting the key.
 */
package com.torvavia.erp.data

import java.util.Locale

object Catalog {
    @Volatile
    var modules: Map<String, ModuleDef> = emptyMap()

    fun label(key: String): String {
        val fromConfig = modules[key]?.label?.takeIf { it.isNotBlank() }
        return fromConfig ?: prettify(key)
    }

    /**
     * For example, "sales_order" becomes "Sales Order".
     */
    internal fun prettify(key: String): String =
        key.split('_').joinToString(" ") { part ->
            part.replaceFirstChar { it.uppercase(Locale.ROOT) }
        }
}
