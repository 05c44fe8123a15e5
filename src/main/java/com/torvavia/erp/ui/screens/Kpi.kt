package com.torvavia.erp.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * A labelled count shown with an accent colour.
 */
internal data class Kpi(val label: String, val value: Int, val color: Color)
