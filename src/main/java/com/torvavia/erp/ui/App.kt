/*
 * Builds the app's root screen: it picks the first route from whether a saved user exists, sets up
 * navigation between login, home, accounting, workspace and records screens, and lays an update
 * dialog over them. Update state lives in remembered holders that are written by the launch check,
 * the manual check started from home and the dialog callbacks, and read by the dialog whenever it
 * recomposes. A silent check runs once on first composition, while a manual check also reports
 * when no update is found. Installing first makes sure install permission is granted, then
 * downloads with progress and installs, storing any failure as an error.
 */
package com.torvavia.erp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.torvavia.erp.data.Net
import com.torvavia.erp.ui.screens.AccountingScreen
import com.torvavia.erp.ui.screens.HomeScreen
import com.torvavia.erp.ui.screens.LoginScreen
import com.torvavia.erp.ui.screens.ModuleListScreen
import com.torvavia.erp.ui.screens.RecordsScreen
import com.torvavia.erp.update.AppUpdate
import com.torvavia.erp.update.AppUpdateDialog
import com.torvavia.erp.update.AppUpdater
import kotlinx.coroutines.launch

@Composable
fun AppRoot() {
    val nav = rememberNavController()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A saved user skips the login screen; otherwise login is the first route shown.
    val start = if (Net.savedUser() != null) "home" else "login"

    // ── In-app update flow ──────────────────────────────────────────
    val updateInfo = remember { mutableStateOf<AppUpdate?>(null) }
    val downloading = remember { mutableStateOf(false) }
    val progress = remember { mutableIntStateOf(0) }
    val updateError = remember { mutableStateOf<String?>(null) }
    val updateMessage = remember { mutableStateOf<String?>(null) }   // e.g. "You're on the latest version."

    // Sets updateInfo only when an update is found, so a null result never clears a dialog already
    // on screen; the up-to-date message is set only for manual checks.
    suspend fun runCheck(manual: Boolean) {
        val info = AppUpdater.check()
        if (info != null) updateInfo.value = info
        else if (manual) updateMessage.value = "You're on the latest version."
    }

    // Silent check on launch (no message if up to date)
    LaunchedEffect(Unit) { runCheck(manual = false) }

    NavHost(navController = nav, startDestination = start) {
        composable("login") {
            // Popping login inclusively removes it from the back stack, so Back from home does not
            // return to the login screen.
            LoginScreen(onLoggedIn = {
                nav.navigate("home") { popUpTo("login") { inclusive = true } }
            })
        }
        composable("home") {
            HomeScreen(
                onLogout = { nav.navigate("login") { popUpTo("home") { inclusive = true } } },
                onOpenWorkspace = { idx -> nav.navigate("ws/$idx") },
                onOpenAccounting = { nav.navigate("accounting") },
                onCheckUpdates = { scope.launch { runCheck(manual = true) } },
            )
        }
        composable("accounting") {
            AccountingScreen(onBack = { nav.popBackStack() })
        }
        composable(
            "ws/{idx}",
            arguments = listOf(navArgument("idx") { type = NavType.IntType })
        ) { entry ->
            val idx = entry.arguments?.getInt("idx") ?: 0
            ModuleListScreen(
                wsIndex = idx,
                onOpenModule = { key -> nav.navigate("rec/$key") },
                onBack = { nav.popBackStack() }
            )
        }
        composable(
            "rec/{module}",
            arguments = listOf(navArgument("module") { type = NavType.StringType })
        ) { entry ->
            val module = entry.arguments?.getString("module") ?: ""
            RecordsScreen(module = module, onBack = { nav.popBackStack() })
        }
    }

    AppUpdateDialog(
        update = updateInfo.value,
        downloading = downloading.value,
        progress = progress.intValue,
        error = updateError.value,
        message = updateMessage.value,
        onInstall = {
            if (!AppUpdater.canInstall(context)) {
                // When permission is missing, only the permission request happens here, and the
                // user must tap install again once it is granted.
                AppUpdater.requestInstallPermission(context)
                return@AppUpdateDialog
            }
            val info = updateInfo.value ?: return@AppUpdateDialog
            scope.launch {
                // Clears the earlier error so a retry does not keep showing the previous failure.
                downloading.value = true; updateError.value = null
                try {
                    val file = AppUpdater.download(context, info) { progress.intValue = it }
                    AppUpdater.install(context, file)
                } catch (e: Throwable) {
                    // Exceptions without a message still produce readable error text.
                    updateError.value = e.message ?: "Update failed"
                } finally {
                    // Runs whether download or install returns or throws, so the downloading flag
                    // is reset either way.
                    downloading.value = false
                }
            }
        },
        onDismiss = { updateInfo.value = null },
        onDismissMessage = { updateMessage.value = null }
    )
}
