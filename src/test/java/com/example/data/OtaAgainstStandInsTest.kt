package com.example.data

import com.example.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** OtaUpdateService's checks against the OTA feed and GitHub releases stand-ins in stubs/. */
class OtaAgainstStandInsTest {
    @Test
    fun manifestFeedAndGitHubReleasesOfferTheNewerApk() = runBlocking {
        StandIns.start().use { stands ->
            val service = OtaUpdateService()
            val feed = service.checkForUpdate(stands.ota.feedUrl, 6, "1.0.5").getOrThrow()
            assertEquals(OtaSourceType.DOMAIN_MANIFEST, feed.sourceType)
            assertEquals("1.0.6", feed.versionName)
            // The manifest's relative apkUrl resolves against the manifest's address.
            assertEquals("${stands.ota.feedUrl}/spendles-1.0.6.apk", feed.apkDownloadUrl)
            assertTrue(feed.isUpdateAvailable)

            // The latest release skips the newer prerelease and the draft; its version.json asset gives the code.
            val github = service.checkForUpdate("spendles/spendles-android", 6, "1.0.5").getOrThrow()
            assertEquals(OtaSourceType.GITHUB_RELEASES, github.sourceType)
            assertEquals(7, github.versionCode)
            assertEquals("${stands.ota.baseUrl}spendles/spendles-android/releases/download/v1.0.6/spendles-1.0.6.apk", github.apkDownloadUrl)
            assertEquals("2026-12-02", github.publishedAt)
            assertTrue(github.isUpdateAvailable)
        }
    }
}
