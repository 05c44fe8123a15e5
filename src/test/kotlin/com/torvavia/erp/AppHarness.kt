package com.torvavia.erp

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torvavia.erp.data.Net
import com.torvavia.erp.data.Repo
import erpstub.ErpStubServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each test gets a fresh server replacement with the app pointed at it, as the start command does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    // A queued test dispatcher: Retrofit resumes screen coroutines on the main thread, as on a device.
    @OptIn(ExperimentalTestApi::class)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    // After the compose rule's teardown, runs what it left queued on the main looper: a message
    // dropped when Robolectric resets the looper stalls Compose in the tests that follow.
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() = try { base.evaluate() } finally { shadowOf(Looper.getMainLooper()).idle() }
        }
    }.around(compose)
    lateinit var server: ErpStubServer
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun startServer() {
        // Lifecycle keeps the first Application in a static factory; each Robolectric test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        server = ErpStubServer().start()
        System.setProperty("finiteerp.baseUrl", server.baseUrl)
        Net.init(app)
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun stopServer() { scenario?.close(); server.stop() }

    fun signIn() = runBlocking { Repo.login("asha@acme.test", "ledger42").getOrThrow() }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Waits until a node shows [text] or is described by it. */
    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    }

    fun type(label: String, text: String) { waitFor(label); compose.onAllNodes(hasText(label))[0].performTextInput(text) }

    fun click(text: String) { waitFor(text); compose.onAllNodes(hasText(text) or hasContentDescription(text))[0].performClick() }

    /** Runs [start], whose callback the app calls on the main thread, until the callback comes. */
    @Suppress("UNCHECKED_CAST")
    fun <T> await(start: ((T) -> Unit) -> Unit): T {
        val result = arrayOfNulls<Any>(1); var done = false
        start { result[0] = it; done = true }
        val end = System.currentTimeMillis() + 10_000
        while (!done) {
            check(System.currentTimeMillis() < end) { "no callback" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
        }
        return result[0] as T
    }
}
