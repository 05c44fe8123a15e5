/*
 * Checks sign-in, resuming a saved user, sign-out, the manual update check and a workspace's
 * module list through the UI. It then calls Repo, Net and PrefsCookieJar directly for the session
 * and cookie rules. The UI tests begin with launch, most of them after signIn. The session test
 * runs its Repo calls under runBlocking, and the cookie test builds its own jars on the app
 * context.
 */
package com.torvavia.erp

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.torvavia.erp.data.Net
import com.torvavia.erp.data.PrefsCookieJar
import com.torvavia.erp.data.Repo
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 1-4 and 7: sign in, resume, home, sign out, workspaces; and the session rules under them. */
class SessionTest : AppHarness() {

    @Test fun signInRefusesBlankAndWrongThenOpensHomeWithCounts() {
        launch()
        click("Sign in")
        waitFor("Enter your email and password.")
        compose.onNodeWithText("Email").performTextInput("asha@acme.test")
        compose.onNodeWithText("Password").performTextInput("nope")
        // The wrong password must get its own message. The field is then replaced, not appended
        // to, before the real password is tried.
        click("Sign in")
        waitFor("Wrong email or password.")
        compose.onNodeWithText("Password").performTextReplacement("ledger42")
        click("Sign in")
        waitFor("Hi, Asha")
        waitFor("Acme Traders")
        // Sign-in must leave both the session cookie and the CSRF cookie in the shared jar.
        assertNotNull(Net.cookieJar.cookieValue("erp_session"))
        assertNotNull(Net.cookieJar.cookieValue("erp_csrf"))
        // invoices 2, leads 3, inventory 4, employees 5, vouchers 1 in the seed
        for (n in 1..5) waitFor("$n")
    }

    @Test fun savedUserOpensOnHome() {
        signIn()
        launch()
        waitFor("Hi, Asha")
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText("Sign in")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun signOutReturnsToSignInAndClearsTheSession() {
        signIn(); launch()
        click("Menu"); click("Sign out")
        waitFor("Sign in to your workspace")
        assertNull(Net.cookieJar.cookieValue("erp_session"))
        assertNull(Net.savedUser())
    }

    @Test fun manualUpdateCheckSaysLatest() {
        signIn(); launch()
        click("Menu"); click("Check for updates")
        waitFor("You're on the latest version.")
    }

    @Test fun workspaceListsOnlyCatalogModules() {
        signIn(); launch()
        click("Sales & CPQ")
        waitFor("2 modules")
        waitFor("Leads"); waitFor("Invoices")
        // Only Leads and Invoices appear under Sales & CPQ; no node may show Quotations.
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText("Quotations")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun sessionOutlivesRestartAndLogoutEndsIt() = runBlocking {
        assertEquals("Wrong email or password.", Repo.login("asha@acme.test", "x").exceptionOrNull()?.message)
        signIn()
        // Calling Net.init again stands for a restart: the saved user and a live session must
        // survive it.
        Net.init(app)
        assertEquals("Asha Rao", Net.savedUser()?.name)
        assertTrue(Repo.checkSession())
        // Writes carry the CSRF token; the server refuses them without it.
        assertTrue(Repo.saveRecord("leads", null, mapOf("name" to "Nita Paul")))
        assertTrue(server.records("leads").any { it.toString().contains("Nita Paul") })
        Repo.logout()
        assertFalse(Repo.checkSession())
        assertNull(Net.cookieJar.cookieValue("erp_session"))
    }

    @Test fun expiredCookiesAreDropped() {
        val jar = PrefsCookieJar(app)
        val url = "http://127.0.0.1/".toHttpUrl()
        // The session cookie has Max-Age=0, so it is expired on arrival and the jar must not keep
        // it. The CSRF cookie has no expiry and must be kept. A second jar on the same context
        // still reads it, which shows the value was stored.
        jar.saveFromResponse(url, listOf(Cookie.parse(url, "erp_session=old; Max-Age=0; Path=/")!!,
            Cookie.parse(url, "erp_csrf=t; Path=/")!!))
        assertNull(jar.cookieValue("erp_session"))
        assertEquals("t", PrefsCookieJar(app).cookieValue("erp_csrf"))
    }
}
