package com.torvavia.erp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.erp.BuildConfig
import com.torvavia.erp.R

/** The pieces of [HomeScreen]: menu texts, section headers and the footer. */
@Composable
internal fun MenuIcon() = Icon(Icons.Filled.MoreVert, contentDescription = "Menu")

@Composable
internal fun CheckForUpdateText() = Text("Check for updates")

@Composable
internal fun SignOutText() = Text("Sign out")

/** The brand line and the way to the offline accounting books. */
@Composable
internal fun HomeHeader(onOpenAccounting: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Image(painterResource(R.drawable.brand_logo), contentDescription = null, modifier = Modifier.size(28.dp))
            Text("Today at a glance", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        }
        FilledTonalButton(onClick = onOpenAccounting, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Outlined.AccountBalance, contentDescription = null)
            Text("Offline accounting", modifier = Modifier.padding(start = 8.dp))
        }
    }
}

@Composable
internal fun WorkspacesHeader() =
    Text("Workspaces", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)

@Composable
internal fun HomeFooter() =
    Text("FiniteERP ${BuildConfig.VERSION_NAME}", color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp))
