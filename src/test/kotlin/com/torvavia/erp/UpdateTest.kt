/*
 * Drives the in-app update flow against a server that offers a build one version code above the
 * installed one. Each test sets the install permission on Robolectric's package manager shadow and
 * launches. It then checks either the started activity's intent or the dialog text.
 */
package com.torvavia.erp

import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Jobs 5-6: a newer build is offered at launch, downloaded, verified and handed to the installer. */
class UpdateTest : AppHarness() {

    @Before fun offerNewerBuild() {
        server.versionCode = BuildConfig.VERSION_CODE + 1
        server.versionName = "1.7.1"
    }

    private fun startedActivity(): Intent {
        // Waits up to 10 seconds for the app to start an activity, then takes that intent off the
        // shadow's queue.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    @Test fun installDownloadsVerifiesAndOpensTheInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launch()
        waitFor("Update available: 1.7.1")
        click("Install")
        val intent = startedActivity()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.torvavia.erp.fileprovider", intent.data!!.authority)
        // The intent's last path segment names the downloaded file under cacheDir/updates, and its
        // text must equal the served file's.
        val file = File(File(app.cacheDir, "updates"), intent.data!!.lastPathSegment!!)
        assertEquals(server.updateFile.readText(), file.readText())
    }

    @Test fun aDamagedDownloadShowsTheErrorInTheDialog() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        server.updateFile = File.createTempFile("update", ".apk").apply { writeText("build 1.7.1") }
        launch()
        waitFor("Update available: 1.7.1")
        // The file is changed after the offer was shown, so it no longer matches the hash sent
        // with the offer.
        server.updateFile.writeText("build 1.7.1, altered in transit")
        click("Install")
        waitFor("The download is damaged (SHA-256 mismatch). Try again.")
        waitFor("Install")
    }

    @Test fun withoutInstallPermissionTheRequestOpensInstead() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        launch()
        click("Install")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, startedActivity().action)
    }
}
