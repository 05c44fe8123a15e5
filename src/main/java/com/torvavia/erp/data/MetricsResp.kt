/*
 * Serializable response mapping string keys to integer counts, empty when absent.
 */
package com.torvavia.erp.data

import kotlinx.serialization.Serializable

@Serializable data class MetricsResp(val counts: Map<String, Int> = emptyMap())
