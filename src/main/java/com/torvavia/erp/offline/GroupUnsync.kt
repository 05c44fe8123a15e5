/*
 * Group record with the same fields as GroupRow except syncState.
 */
package com.torvavia.erp.offline

data class GroupUnsync(val id: Long, val name: String, val nature: String, val parent: String)
