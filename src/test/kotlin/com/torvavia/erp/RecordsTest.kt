/*
 * Drives the leads list through the UI and checks each result both on screen and in the server's
 * stored leads. Every test starts where openLeads leaves it: signed in, with the Leads list of
 * Sales & CPQ open. The edit and delete tests depend on the three seeded leads and their stored
 * order.
 */
package com.torvavia.erp

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Jobs 8-11: a module's records listed, created, edited and deleted through RecordsScreen. */
class RecordsTest : AppHarness() {

    /**
     * The stored name value is trimmed of double quotes, so a quoted JSON string compares as plain
     * text.
     */
    private fun leads() = server.records("leads").map { it["name"].toString().trim('"') }

    /**
     * Waits up to 10 seconds until no node shows the text. The tests use it to see a dialog close
     * or a row vanish.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Before fun openLeads() {
        signIn(); launch()
        click("Sales & CPQ"); click("Leads")
    }

    @Test fun listShowsTheModuleRecordsWithDetails() {
        waitFor("Meena Iyer")
        waitFor("Company: Iyer Foods")
        waitFor("Stage: Qualified")
    }

    @Test fun createKeepsTheFormOnAMissingRequiredFieldThenAdds() {
        click("Add record")
        compose.onNodeWithText("Company").performTextInput("Nair Exports")
        click("Won")
        // No Name is given yet, so this Save must fail with the required-fields message and leave
        // the New record form open.
        click("Save")
        waitFor("Couldn't save — check the required fields.")
        waitFor("New record")
        compose.onNodeWithText("Name *").performTextInput("Leela Nair")
        click("Save")
        gone("New record")
        waitFor("Leela Nair")
        assertTrue("Leela Nair" in leads())
        assertEquals("Won", server.records("leads").last()["stage"].toString().trim('"'))
    }

    @Test fun editUpdatesTheRecordById() {
        click("Ravi Kumar")
        waitFor("Edit record")
        compose.onNodeWithText("Ravi Kumar").performTextReplacement("Ravi K. Kumar")
        click("Save")
        gone("Edit record")
        waitFor("Ravi K. Kumar")
        assertEquals(listOf("Ravi K. Kumar", "Meena Iyer", "John Dsouza"), leads())
    }

    @Test fun deleteRemovesTheRecord() {
        click("John Dsouza")
        click("Delete")
        gone("John Dsouza")
        assertEquals(listOf("Ravi Kumar", "Meena Iyer"), leads())
    }
}
