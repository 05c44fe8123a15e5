/*
 * Account group record with nature, parent name and integer sync state.
 */
package com.torvavia.erp.offline

data class GroupRow(val id: Long, val name: String, val nature: String, val parent: String, val syncState: Int)
