/*
 * Renders a workspace's modules as a screen with a top bar and a column of tappable cards. The
 * workspace is looked up by index in WORKSPACES. Its module keys are narrowed to those in
 * Catalog.modules when that collection is non-empty. The resulting list drives both the count in
 * the title and the cards. Tapping a card passes its key to onOpenModule, and the back icon calls
 * onBack.
 */
package com.torvavia.erp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.erp.data.Catalog

/** Lists the modules of a workspace; tapping one opens it. */
@Composable
fun ModuleListScreen(wsIndex: Int, onOpenModule: (String) -> Unit, onBack: () -> Unit) {
    // An index outside WORKSPACES gives null rather than throwing, so the title falls back to
    // "Workspace" and the empty notice is shown.
    val ws = WORKSPACES.getOrNull(wsIndex)
    val catModules = Catalog.modules
    val base = ws?.modules ?: emptyList()
    // When the catalog is loaded, only offer modules it has definitions for.
    val list = if (catModules.isNotEmpty()) base.filter { it in catModules } else base
    Scaffold(topBar = {
        TopAppBar(title = {
            // Workspace name with the module count below
            Column {
                Text(ws?.label ?: "Workspace", fontWeight = FontWeight.SemiBold)
                // Counts the filtered list, not the workspace's full list: with modules a, b, c
                // and a catalog holding a and c, this reads "2 modules".
                Text("${list.size} modules", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        },
            navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface))
    }) { pad ->
        if (list.isEmpty()) {
            // No modules: show a notice instead of a blank list
            Box(Modifier.fillMaxSize().padding(pad), Alignment.Center) {
                Text("No modules available for your plan here.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Ends the content lambda early so the LazyColumn below is not composed for an empty
            // list.
            return@Scaffold
        }
        LazyColumn(Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(list) { key ->
                TappableCard(padding = 14.dp, onClick = { onOpenModule(key) }) {
                    // The catalog label is the title and the raw key sits beneath it; the key, not
                    // the label, is what onOpenModule receives.
                    Text(Catalog.label(key), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(2.dp))
                    Text(key, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
