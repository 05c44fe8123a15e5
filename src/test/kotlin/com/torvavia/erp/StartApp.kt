package com.torvavia.erp

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import erpstub.ErpStubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command, not a test: starts the server replacement in stubs/, points the app
 * at it, launches MainActivity under Robolectric and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val server = ErpStubServer().start()
        System.setProperty("finiteerp.baseUrl", server.baseUrl)
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitForIdle()
                println("FiniteERP's first screen (server replacement at ${server.baseUrl}):")
                println(compose.onRoot().printToString(Int.MAX_VALUE))
            }
        } finally { server.stop() }
    }
}
