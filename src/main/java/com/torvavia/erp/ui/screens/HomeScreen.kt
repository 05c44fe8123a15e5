/*
 * Renders the signed-in home screen. On first composition it loads the catalog and then the metric
 * counts, and the KPI cards show spinners until both calls return. The top bar greets the user by
 * the first word of the saved name. Its menu either starts an update check or signs out, and
 * sign-out waits for Repo.logout to finish before calling onLogout. The workspace grid pairs
 * WORKSPACES entries two per row and keeps each entry's original index, so onOpenWorkspace
 * receives the entry's position in that list.
 */
package com.torvavia.erp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.erp.data.Net
import com.torvavia.erp.data.Repo
import com.torvavia.erp.ui.theme.Brand
import com.torvavia.erp.ui.theme.Good
import com.torvavia.erp.ui.theme.Teal
import com.torvavia.erp.ui.theme.Warn
import kotlinx.coroutines.launch

/**
 * Landing screen: greeting, KPI counts from [Repo.metrics] and a two-column grid of workspaces.
 */
@Composable
fun HomeScreen(
    onLogout: () -> Unit,
    onOpenWorkspace: (index: Int) -> Unit,
    onOpenAccounting: () -> Unit,
    onCheckUpdates: () -> Unit,
) {
    // Read once and remembered, so a change to the saved user only shows after this screen leaves
    // composition and comes back.
    val user = remember { Net.savedUser() }
    // Counts are looked up by string key further down, and any key absent from this map is shown
    // as 0.
    var metrics by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // Starts true so the cards show spinners before any data arrives, and is set false only after
    // both loading calls have returned.
    var metricsLoading by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    var menuOpen by remember { mutableStateOf(false) }

    // The Unit key runs this block once per entry into composition, and the catalog is loaded
    // before the metrics are read.
    LaunchedEffect(Unit) {
        Repo.loadCatalog()
        metrics = Repo.metrics()
        metricsLoading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // For example, "Ana Silva" gives "Ana", while a null or blank name, or one
                        // starting with a space (whose text before the first space is empty),
                        // falls back to "there".
                        val first = user?.name?.substringBefore(" ")?.takeIf { it.isNotBlank() } ?: "there"
                        Text("Hi, $first", fontWeight = FontWeight.SemiBold)
                        Text(user?.organization_name?.takeIf { it.isNotBlank() } ?: "FiniteERP",
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                },
                actions = {
                    IconButton(onClick = { menuOpen = true }) { MenuIcon() }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(text = { CheckForUpdateText() }, onClick = {
                            menuOpen = false
                            onCheckUpdates()
                        })
                        // The menu closes first, and the logout runs in the screen's coroutine
                        // scope, so navigation through onLogout happens only after Repo.logout
                        // returns.
                        DropdownMenuItem(text = { SignOutText() }, onClick = {
                            menuOpen = false
                            scope.launch { Repo.logout(); onLogout() }
                        })
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        }
    ) { inner ->
        LazyColumn(
            Modifier.fillMaxSize().padding(inner).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { HomeHeader(onOpenAccounting) }

            item {
                // The keys are fixed here in display order, and the list is rebuilt whenever this
                // item recomposes with new metrics.
                val kpis = listOf(
                    Kpi("Invoices",  metrics["invoices"]        ?: 0, Brand),
                    Kpi("Leads",     metrics["leads"]           ?: 0, Teal),
                    Kpi("Inventory", metrics["inventory_items"] ?: 0, Warn),
                    Kpi("Employees", metrics["employees"]       ?: 0, Good),
                    Kpi("Vouchers",  metrics["vouchers"]        ?: 0, Brand),
                )
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(kpis) { k -> KpiCard(k, metricsLoading) }
                }
            }

            item { WorkspacesHeader() }
            // Indexed iteration so tap targets line up with positions in the global
            // WORKSPACES list.
            val rows = WORKSPACES.withIndex().chunked(2)
            // Each row holds up to two IndexedValue entries, so five workspaces give rows [0,1],
            // [2,3] and [4].
            items(rows) { row ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { (idx, ws) ->
                        WorkspaceCard(ws, onClick = { onOpenWorkspace(idx) }, modifier = Modifier.weight(1f))
                    }
                    // With an odd count, the last row has one card, and this spacer takes the
                    // other half so that card keeps half width instead of stretching across.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }

            item { HomeFooter() }
        }
    }
}

/**
 * The fixed 130dp width lets the KPI row scroll sideways instead of squeezing five cards into the
 * screen width.
 */
@Composable
private fun KpiCard(k: Kpi, loading: Boolean) {
    ElevatedCard(
        modifier = Modifier.width(130.dp),
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
    ) {
        Column(Modifier.padding(14.dp)) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(k.color))
            Spacer(Modifier.height(8.dp))
            // While loading, the spinner takes the number's place and the label still shows, so
            // the card keeps its layout.
            if (loading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            else Text("${k.value}", fontWeight = FontWeight.Bold, fontSize = 24.sp)
            Text(k.label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}

// `modifier` lets the parent Row apply `Modifier.weight(1f)` so the two cards in each row
// take equal share.
@Composable
private fun WorkspaceCard(ws: Workspace, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The fixed 112dp height keeps both cards in a row level regardless of their text.
    ElevatedCard(
        onClick = onClick,
        modifier = modifier.height(112.dp),
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
    ) {
        Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(ws.icon, null, tint = ws.color, modifier = Modifier.size(26.dp))
            // Takes up the free height so the icon stays at the top and the two text lines sit at
            // the bottom of the card.
            Spacer(Modifier.weight(1f))
            // Both texts are limited to one line so long labels cannot push past the fixed card
            // height.
            Text(ws.label, fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
                maxLines = 1)
            Text(
                ws.sub, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
                maxLines = 1,
            )
        }
    }
}
