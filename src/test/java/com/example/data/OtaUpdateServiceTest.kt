/*
 * Checks OtaUpdateService's update lookup against a local MockWebServer. setUp points the system
 * property spendles.github.apiBaseUrl at that server so GitHub API calls land there, and tearDown
 * clears the property before shutdown so later tests see no override. The tests cover the three
 * kinds of input the service resolves, a feed folder or version.json URL, a direct APK link and a
 * GitHub owner/repo or releases URL, and the version comparison behind isUpdateAvailable.
 */
package com.example.data

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The OTA check against a local HTTP server standing in for the feed host and the GitHub API. */
class OtaUpdateServiceTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        // Set before any service call, since resolveEndpoint builds the GitHub query URL from this
        // base, as inputsResolveToTheirSourceType shows.
        System.setProperty("spendles.github.apiBaseUrl", server.url("/").toString())
    }

    @After
    fun tearDown() {
        System.clearProperty("spendles.github.apiBaseUrl")
        server.shutdown()
    }

    @Test
    fun manifestUrlGivesTheReleaseWithTheApkResolvedAgainstIt() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"versionCode":7,"versionName":"1.0.6","apkUrl":"builds/app.apk","releaseNotes":"Fixes","publishedAt":"2026-12-01T10:00:00Z"}"""))
        // A folder URL gets version.json appended, and the relative apkUrl resolves against it:
        // /ota/ plus builds/app.apk gives /ota/builds/app.apk; publishedAt keeps only its date
        // part.
        val info = OtaUpdateService().checkForUpdate(server.url("/ota/").toString(), 6, "1.0.5").getOrThrow()
        assertEquals("/ota/version.json", server.takeRequest().path)
        assertEquals(OtaSourceType.DOMAIN_MANIFEST, info.sourceType)
        assertEquals(server.url("/ota/builds/app.apk").toString(), info.apkDownloadUrl)
        assertEquals(listOf("1.0.6", "Fixes", "2026-12-01"), listOf(info.versionName, info.releaseNotes, info.publishedAt))
        assertTrue(info.isUpdateAvailable)

        // A URL already ending in version.json is fetched as given; an HTTP error comes back as a
        // failed Result whose message holds the status.
        server.enqueue(MockResponse().setResponseCode(404))
        val missing = OtaUpdateService().checkForUpdate(server.url("/ota/version.json").toString(), 6, "1.0.5")
        assertTrue(missing.exceptionOrNull()!!.message!!.contains("HTTP 404"))
    }

    @Test
    fun directApkNeedsNoRequest() = runBlocking {
        val apk = server.url("/dl/spendles.apk").toString()
        // An .apk link is itself the download: no request is made and the update counts as
        // available.
        val info = OtaUpdateService().checkForUpdate(apk, 6, "1.0.5").getOrThrow()
        assertEquals(listOf(OtaSourceType.DIRECT_APK, apk, true), listOf(info.sourceType, info.apkDownloadUrl, info.isUpdateAvailable))
        assertEquals(0, server.requestCount)
    }

    @Test
    fun ownerRepoInputReadsTheLatestGitHubRelease() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"tag_name":"v1.1.0","name":"Spendles 1.1.0","body":"Notes","html_url":"https://github.com/acme/spendles/releases/tag/v1.1.0","published_at":"2026-12-02T00:00:00Z","assets":[{"name":"spendles.apk","browser_download_url":"https://example.invalid/spendles.apk","size":1}]}"""))
        // The ".git" suffix is dropped from the slug, the version name is tag_name without its
        // leading "v", and the download URL is the .apk asset's browser_download_url.
        val info = OtaUpdateService().checkForUpdate("acme/spendles.git", 6, "1.0.10").getOrThrow()
        val request = server.takeRequest()
        assertEquals("/repos/acme/spendles/releases/latest", request.path)
        // The request carries this fixed User-Agent header.
        assertEquals("Spendles-Android-OTA", request.getHeader("User-Agent"))
        assertEquals(OtaSourceType.GITHUB_RELEASES, info.sourceType)
        assertEquals(listOf("1.1.0", "https://example.invalid/spendles.apk"), listOf(info.versionName, info.apkDownloadUrl))
        assertTrue(info.isUpdateAvailable)
    }

    @Test
    fun inputsResolveToTheirSourceType() {
        val ota = OtaUpdateService()
        val api = server.url("/").toString()
        // A github.com releases URL reduces to its owner/repo slug; a bare host gets https and
        // version.json added; blank input gives null.
        val fromUrl = ota.resolveEndpoint("https://github.com/acme/spendles/releases/")!!
        assertEquals(listOf(OtaSourceType.GITHUB_RELEASES, "acme/spendles", "${api}repos/acme/spendles/releases/latest"),
            listOf(fromUrl.type, fromUrl.repoSlug, fromUrl.queryUrl))
        val domain = ota.resolveEndpoint("spendles.example.com/")!!
        assertEquals(OtaSourceType.DOMAIN_MANIFEST to "https://spendles.example.com/version.json", domain.type to domain.queryUrl)
        assertEquals(null, ota.resolveEndpoint("  "))
    }

    @Test
    fun remoteIsNewerByCodeThenByVersionName() {
        val ota = OtaUpdateService()
        // With a remote code of 0 the names decide, compared part by part as numbers, so 1.1.0
        // beats 1.0.10 though it sorts lower as text; a leading v or V is ignored, and equal codes
        // also fall back to the names.
        assertTrue(ota.isRemoteVersionNewer(6, "1.0.10", 0, "v1.1.0"))
        assertFalse(ota.isRemoteVersionNewer(6, "1.1.0", 0, "1.0.10"))
        assertTrue(ota.isRemoteVersionNewer(6, "1.0.5", 6, "2.0"))
        assertFalse(ota.isRemoteVersionNewer(6, "1.0.5", 0, "V1.0.5"))
        assertFalse(ota.isRemoteVersionNewer(7, "1.0.5", 6, "9.9.9")) // a lower build code wins over the name
    }
}
