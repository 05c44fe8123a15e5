package com.torvavia.erp.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * With an [update]: its version and notes, progress while downloading, the last error, install,
 * and "Later" unless the update is mandatory. With only a [message]: the message and OK.
 */
@Composable
fun AppUpdateDialog(
    update: AppUpdate?, downloading: Boolean, progress: Int, error: String?, message: String?,
    onInstall: () -> Unit, onDismiss: () -> Unit, onDismissMessage: () -> Unit,
) {
    if (update != null) {
        AlertDialog(
            onDismissRequest = { if (!update.mandatory && !downloading) onDismiss() },
            title = { Text("Update available: ${update.versionName}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (update.notes.isNotBlank()) Text(update.notes)
                    if (downloading) {
                        LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth())
                        Text("Downloading… $progress%")
                    }
                    if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = { TextButton(onClick = onInstall, enabled = !downloading) { Text("Install") } },
            dismissButton = if (update.mandatory) null else {
                { TextButton(onClick = onDismiss, enabled = !downloading) { Text("Later") } }
            },
        )
    } else if (message != null) {
        AlertDialog(
            onDismissRequest = onDismissMessage,
            text = { Text(message) },
            confirmButton = { TextButton(onClick = onDismissMessage) { Text("OK") } },
        )
    }
}
