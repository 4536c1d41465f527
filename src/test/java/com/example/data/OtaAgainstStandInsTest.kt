package com.example.data

import com.example.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** OtaUpdateService against the GitHub releases and OTA feed stand-ins in stubs/. */
class OtaAgainstStandInsTest {
    @Test
    fun gitHubReleaseTakesItsVersionFromTheReleasesVersionJsonAsset() = runBlocking {
        StandIns.start().use { stands ->
            // The latest release skips the newer prerelease and the draft; its version.json asset gives the code.
            val github = OtaUpdateService().checkForUpdate("spendles/spendles-android", 6, "1.0.5").getOrThrow()
            assertEquals(OtaSourceType.GITHUB_RELEASES, github.sourceType)
            assertEquals(7, github.versionCode)
            assertEquals("${stands.ota.baseUrl}spendles/spendles-android/releases/download/v1.0.6/spendles-1.0.6.apk", github.apkDownloadUrl)
            assertTrue(github.isUpdateAvailable)
        }
    }
}
