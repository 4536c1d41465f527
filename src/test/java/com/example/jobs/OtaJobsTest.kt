package com.example.jobs

import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J23: OTA updates from the dashboard's "Updates" button, against the feed stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class OtaJobsTest {
    private val app = FreshApp()
    private val compose = freshCompose()

    @get:Rule
    val chain = app.around(compose)

    private fun tapOta(tag: String) = compose.tapIn("ota_list", tag)

    private fun saveFeed(url: String) {
        compose.onNodeWithTag("ota_feed_url_field").performTextReplacement(url)
        tapOta("ota_save_feed_button")
    }

    /** The app starts again: a new view model over what the last run stored. */
    private fun relaunch() {
        compose.activityRule.scenario.onActivity { it.viewModelStore.clear() }
        compose.activityRule.scenario.recreate()
        compose.waitForText("Household balance")
    }

    // J23: set the feed, check, download and hand the APK to the installer.
    @Test
    fun checksTheFeedDownloadsTheApkAndHandsItToTheInstaller() {
        compose.waitForText("Household balance")
        compose.onNodeWithTag("dashboard_open_ota").performClick()
        // The harmless mistake: Check now before any feed is set.
        tapOta("ota_check_now_button")
        compose.waitForTag("ota_error_text")
        compose.onNodeWithTag("ota_error_text").assertTextEquals("Enter your update domain (e.g. spendles.yourdomain.com) or GitHub owner/repo first.")
        saveFeed(app.standIns.ota.feedUrl)
        compose.waitForText("Update available: v1.0.6")
        compose.onNodeWithTag("ota_error_text").assertDoesNotExist()
        tapOta("ota_check_now_button")
        compose.waitForText("Update v1.0.6 is ready to install")
        tapOta("ota_download_install_button")
        val installer = shadowOf(app.context)
        // The download ends on the main thread, which only runs while the test idles it.
        compose.waitUntil(10_000) { compose.waitForIdle(); installer.peekNextStartedActivity() != null }
        val intent = installer.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.example.fileprovider", intent.data!!.authority)
        assertTrue(intent.data!!.path!!.endsWith(".apk"))
    }

    // J23: the check on launch, as long as its switch is on.
    @Test
    fun checksOnLaunchWhileTheSwitchIsOn() {
        compose.waitForText("Household balance")
        compose.onNodeWithTag("dashboard_open_ota").performClick()
        saveFeed(app.standIns.ota.feedUrl)
        compose.waitForText("Update available: v1.0.6")
        tapOta("ota_back_button")
        relaunch()
        compose.waitForTag("dashboard_ota_banner")
        compose.onNodeWithText("Update v1.0.6 is available").assertExists()
        // With the switch off, the next launch checks nothing.
        compose.onNodeWithTag("dashboard_ota_view").performClick()
        tapOta("ota_auto_check_switch")
        // The switch follows the preference once DataStore has written it.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithTag("ota_auto_check_switch").assertIsOff() }.isSuccess }
        tapOta("ota_back_button")
        relaunch()
        repeat(10) { Thread.sleep(100); compose.waitForIdle() }
        compose.onNodeWithTag("dashboard_ota_banner").assertDoesNotExist()
    }
}
