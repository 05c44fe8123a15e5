package com.torvavia.erp.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A workspace: a name, a one-line blurb, an icon, an accent colour, and the
 * backend modules it groups.
 */
data class Workspace(
    val label: String,
    val sub: String,
    val icon: ImageVector,
    val color: Color,
    val modules: List<String>,
)
