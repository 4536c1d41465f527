/*
 * Turns a user-typed update source into a query URL, fetches release data from it and downloads
 * the chosen APK. resolveEndpoint sorts the input into a GitHub repository, a direct .apk link or
 * a JSON manifest on a web domain. checkForUpdate then takes the matching path: it reads a
 * manifest through fetchManifestRelease or queries the GitHub releases API with fallbacks, and
 * returns an OtaReleaseInfo whose isUpdateAvailable comes from isRemoteVersionNewer. The Moshi
 * instance, OkHttp client and Retrofit service are built lazily on first use and shared, so
 * release checks and downloadApk go through one client. Network work runs on Dispatchers.IO, and
 * errors come back as Result.failure.
 */
package com.example.data

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class OtaUpdateService {
    /**
     * Built once on first access. The reflective Kotlin adapter factory is added last, so any
     * adapter that comes before it, including Moshi's built-in ones, takes precedence.
     */
    private val moshi by lazy {
        Moshi.Builder()
            .addLast(KotlinJsonAdapterFactory())
            .build()
    }

    /**
     * Shared by the Retrofit service and downloadApk. BASIC logging records only request and
     * response lines, not headers or bodies, so downloaded APK bytes are not logged.
     */
    private val okHttpClient by lazy {
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        OkHttpClient.Builder()
            .addInterceptor(logging)
            .build()
    }

    /**
     * Retrofit requires a base URL. Each call in this class passes a complete URL string.
     */
    private val api: OtaApiService by lazy {
        Retrofit.Builder()
            .baseUrl("https://localhost/")
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(OtaApiService::class.java)
    }

    // GitHub REST API root; a run or test may point it at a local server.
    private val githubApiBase = System.getProperty("spendles.github.apiBaseUrl", "https://api.github.com/")

    /**
     * Reduces a path to owner/repo by dropping surrounding slashes, extra path segments and a
     * trailing .git. Example: " /me/app.git/ " is trimmed and stripped to "me/app.git", split into
     * [me, app.git], and gives "me/app". "me/app/releases" also gives "me/app".
     */
    private fun cleanRepoSlug(rawSlug: String): String {
        val parts = rawSlug.trim().trim('/').split('/')
        // With no slash there is no owner, so the trimmed input is returned unchanged apart from a
        // removed .git suffix.
        if (parts.size < 2) return rawSlug.trim().removeSuffix(".git")
        val owner = parts[0].trim()
        val repo = parts[1].trim().removeSuffix(".git")
        return "$owner/$repo"
    }

    /**
     * Checks run in a fixed order and the first match wins: a bare owner/repo, an api.github.com
     * URL, a github.com URL, a .apk link, a .json manifest, and finally a site root that gets
     * /version.json appended. Returns null only for blank input.
     */
    fun resolveEndpoint(rawInput: String): ResolvedOtaEndpoint? {
        // Trailing slashes are removed first, so "me/app/" still matches the bare-slug pattern and
        // no double slash appears before version.json.
        val input = rawInput.trim().trimEnd('/')
        if (input.isBlank()) return null

        // The owner part allows no dot. A domain with a path, such as "example.com/ota", therefore
        // falls through to the manifest branch instead of being read as a repository.
        val githubRepoRegex = Regex("^[A-Za-z0-9-]+/[A-Za-z0-9_.-]+$")
        if (githubRepoRegex.matches(input)) {
            val slug = cleanRepoSlug(input)
            // githubApiBase is joined directly to "repos/", so its value has to end with a slash.
            return ResolvedOtaEndpoint(
                type = OtaSourceType.GITHUB_RELEASES,
                queryUrl = "${githubApiBase}repos/$slug/releases/latest",
                landingPageUrl = "https://github.com/$slug/releases/latest",
                repoSlug = slug
            )
        }

        val withScheme = when {
            input.startsWith("http://", ignoreCase = true) || input.startsWith("https://", ignoreCase = true) -> input
            else -> "https://$input"
        }

        val githubReleasesApiRegex = Regex(
            "^https?://api\\.github\\.com/repos/([A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+)(?:/.*)?$",
            RegexOption.IGNORE_CASE
        )
        // Group 1 is the owner/repo pair, and anything after it is ignored. The query always
        // targets the latest-release endpoint under githubApiBase, not the pasted URL.
        githubReleasesApiRegex.find(withScheme)?.groupValues?.getOrNull(1)?.let { match ->
            val repo = cleanRepoSlug(match)
            return ResolvedOtaEndpoint(
                type = OtaSourceType.GITHUB_RELEASES,
                queryUrl = "${githubApiBase}repos/$repo/releases/latest",
                landingPageUrl = "https://github.com/$repo/releases/latest",
                repoSlug = repo
            )
        }

        val githubReleasesRegex = Regex(
            "^https?://(?:www\\.)?github\\.com/([A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+)(?:/.*)?$",
            RegexOption.IGNORE_CASE
        )
        githubReleasesRegex.find(withScheme)?.groupValues?.getOrNull(1)?.let { match ->
            val repo = cleanRepoSlug(match)
            return ResolvedOtaEndpoint(
                type = OtaSourceType.GITHUB_RELEASES,
                queryUrl = "${githubApiBase}repos/$repo/releases/latest",
                landingPageUrl = "https://github.com/$repo/releases/latest",
                repoSlug = repo
            )
        }

        // A direct link serves as both the download URL and the landing URL. No version
        // information is fetched for it.
        if (withScheme.endsWith(".apk", ignoreCase = true)) {
            return ResolvedOtaEndpoint(
                type = OtaSourceType.DIRECT_APK,
                queryUrl = withScheme,
                landingPageUrl = withScheme
            )
        }

        if (withScheme.endsWith(".json", ignoreCase = true)) {
            // The landing page is the folder that holds the manifest, so ".../ota/v.json" gives
            // ".../ota/".
            val base = withScheme.substringBeforeLast('/', missingDelimiterValue = withScheme) + "/"
            return ResolvedOtaEndpoint(
                type = OtaSourceType.DOMAIN_MANIFEST,
                queryUrl = withScheme,
                landingPageUrl = base
            )
        }

        // Any other input is treated as a site root. ".../ota/index.html" becomes ".../ota", which
        // is queried at ".../ota/version.json" with ".../ota/" as the landing page.
        val base = withScheme.removeSuffix("/index.html").removeSuffix("/INDEX.HTML")
        return ResolvedOtaEndpoint(
            type = OtaSourceType.DOMAIN_MANIFEST,
            queryUrl = "$base/version.json",
            landingPageUrl = "$base/"
        )
    }

    /**
     * Turns the manifest's apkUrl into an absolute URL, taken relative to the manifest's location.
     */
    fun resolveApkDownloadUrl(manifestApkUrl: String, manifestQueryUrl: String): String {
        val trimmed = manifestApkUrl.trim()
        // A blank apkUrl falls back to a fixed file name in the same folder as the manifest.
        if (trimmed.isBlank()) {
            val base = manifestQueryUrl.substringBeforeLast('/', missingDelimiterValue = manifestQueryUrl)
            return "$base/spendles-latest.apk"
        }
        if (trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true)) {
            return trimmed
        }
        // Relative paths follow URI resolution against the manifest URL. With manifest
        // ".../ota/version.json", "app.apk" gives ".../ota/app.apk", while "/app.apk" goes to the
        // host root.
        return runCatching {
            URI(manifestQueryUrl).resolve(trimmed).toString()
        }.getOrElse {
            val base = manifestQueryUrl.substringBeforeLast('/', missingDelimiterValue = manifestQueryUrl)
            "$base/${trimmed.removePrefix("./").removePrefix("/")}"
        }
    }

    /**
     * Version codes decide when both are positive and differ; otherwise the names are compared.
     * Codes 12 vs 10 count as newer whatever the names say. With equal codes, or a remote code of
     * 0, "v1.2.1" vs "1.2" compares [1,2,1] with [1,2,0] and counts as newer.
     */
    fun isRemoteVersionNewer(
        currentVersionCode: Int,
        currentVersionName: String,
        remoteVersionCode: Int,
        remoteVersionName: String
    ): Boolean {
        val remoteName = remoteVersionName.trim().removePrefix("v").removePrefix("V")
        val currentName = currentVersionName.trim().removePrefix("v").removePrefix("V")
        if (remoteVersionCode > 0 && currentVersionCode > 0 && remoteVersionCode != currentVersionCode) {
            return remoteVersionCode > currentVersionCode
        }
        return compareSemanticVersions(remoteName, currentName) > 0
    }

    /**
     * Compares segment by segment and pads the shorter list with zeros, so "1.2" equals "1.2.0". A
     * blank remote counts as equal and so is never newer.
     */
    private fun compareSemanticVersions(remote: String, current: String): Int {
        if (remote.isBlank()) return 0
        // Each segment keeps only its digits. A segment with no digits, or one too long for Int,
        // is dropped, so "1.0-rc2" becomes [1, 2] and "1.beta.3" becomes [1, 3].
        val remoteParts = remote.split('.')
            .mapNotNull { segment ->
                segment.filter { it.isDigit() }.toIntOrNull()
            }
        val currentParts = current.split('.')
            .mapNotNull { segment ->
                segment.filter { it.isDigit() }.toIntOrNull()
            }
        val max = maxOf(remoteParts.size, currentParts.size)
        repeat(max) { index ->
            val r = remoteParts.getOrElse(index) { 0 }
            val c = currentParts.getOrElse(index) { 0 }
            if (r != c) return r.compareTo(c)
        }
        return 0
    }

    /**
     * Resolves the source, then fetches and compares release data for it. Input that cannot be
     * resolved yields a failure carrying a usage hint. Exceptions inside the try are returned as
     * failures too.
     */
    suspend fun checkForUpdate(
        rawSource: String,
        currentVersionCode: Int,
        currentVersionName: String
    ): Result<OtaReleaseInfo> = withContext(Dispatchers.IO) {
        val endpoint = resolveEndpoint(rawSource)
            ?: return@withContext Result.failure(
                IllegalArgumentException(
                    "Enter your update domain (e.g. spendles.yourdomain.com) or GitHub owner/repo."
                )
            )

        try {
            when (endpoint.type) {
                // A direct link has no version to compare. It always reports an update and echoes
                // the current version code.
                OtaSourceType.DIRECT_APK -> {
                    Result.success(
                        OtaReleaseInfo(
                            sourceType = OtaSourceType.DIRECT_APK,
                            versionCode = currentVersionCode,
                            versionName = "Direct APK",
                            apkDownloadUrl = endpoint.queryUrl,
                            landingPageUrl = endpoint.landingPageUrl,
                            releaseNotes = "Direct APK link ready to download and install.",
                            publishedAt = "",
                            isUpdateAvailable = true
                        )
                    )
                }

                OtaSourceType.DOMAIN_MANIFEST -> {
                    fetchManifestRelease(
                        manifestUrl = endpoint.queryUrl,
                        fallbackLandingUrl = endpoint.landingPageUrl,
                        currentVersionCode = currentVersionCode,
                        currentVersionName = currentVersionName
                    )
                }

                OtaSourceType.GITHUB_RELEASES -> {
                    // If the endpoint carries no slug, the slug is cut from the query URL between
                    // /repos/ and /releases.
                    val repo = endpoint.repoSlug.ifBlank {
                        endpoint.queryUrl
                            .substringAfter("/repos/")
                            .substringBefore("/releases")
                    }

                    // An exception from this call is not caught here and ends in the generic catch
                    // below. An unsuccessful response just leaves release null.
                    val latestResponse = api.getGitHubLatestRelease(endpoint.queryUrl)
                    var release = if (latestResponse.isSuccessful) latestResponse.body() else null

                    // Fall back to the full release list when the latest release carries no APK.
                    if (release == null || release.assets.none { it.name.endsWith(".apk", ignoreCase = true) }) {
                        // The list request is wrapped in runCatching, so a failure only empties
                        // the list. The first release with an .apk asset is chosen, otherwise the
                        // first listed release; that release then fails the asset check further
                        // down.
                        val listResponse = runCatching {
                            api.getGitHubReleases("${githubApiBase}repos/$repo/releases")
                        }.getOrNull()
                        val releases = if (listResponse != null && listResponse.isSuccessful) {
                            listResponse.body() ?: emptyList()
                        } else {
                            emptyList()
                        }
                        release = releases.firstOrNull { rel ->
                            rel.assets.any { it.name.endsWith(".apk", ignoreCase = true) }
                        } ?: releases.firstOrNull()
                    }

                    // A repo with no usable release is tried as a GitHub Pages site at
                    // owner.github.io/name/version.json. Only a successful result is returned;
                    // otherwise the repo itself is probed to choose an error message.
                    if (release == null) {
                        // Try a GitHub Pages manifest before reporting why no release was found.
                        val owner = repo.substringBefore('/')
                        val name = repo.substringAfter('/')
                        if (owner.isNotBlank() && name.isNotBlank()) {
                            val fallback = fetchManifestRelease(
                                manifestUrl = "https://$owner.github.io/$name/version.json",
                                fallbackLandingUrl = "https://$owner.github.io/$name/",
                                currentVersionCode = currentVersionCode,
                                currentVersionName = currentVersionName
                            )
                            if (fallback.isSuccess) return@withContext fallback
                        }

                        val repoCheck = runCatching {
                            api.checkGitHubRepo("${githubApiBase}repos/$repo")
                        }.getOrNull()
                        // The message follows the status of the repo probe. When the probe threw
                        // or returned some other code, the status of the latest-release call is
                        // reported instead.
                        val message = when (repoCheck?.code()) {
                            200 -> "Connected to GitHub repo $repo, but no OTA APK release is published yet. Run 'Build & Publish OTA APK' in GitHub Actions."
                            404 -> "$repo not found or is private. Make it public or use your GitHub Pages / custom domain."
                            403, 429 -> "GitHub API rate limit reached (HTTP ${repoCheck?.code()}). Wait a minute or use your GitHub Pages URL."
                            else -> "GitHub release check failed (HTTP ${latestResponse.code()})."
                        }
                        return@withContext Result.failure(
                            IllegalStateException(message)
                        )
                    }

                    // Also reached when the fallback picked a release that has no APK.
                    val apkAsset = release.assets.firstOrNull { it.name.endsWith(".apk", ignoreCase = true) }
                        ?: return@withContext Result.failure(
                            IllegalStateException("Latest release has no .apk attachment yet.")
                        )

                    val versionManifestAsset = release.assets.firstOrNull {
                        it.name.equals("version.json", ignoreCase = true)
                    }
                    // An optional version.json attached to the release supplies the code, name and
                    // notes. Any failure reading it leaves manifest null, and the resulting code
                    // of 0 makes the comparison fall back to names.
                    val manifest = versionManifestAsset?.let {
                        runCatching { api.getManifest(it.browser_download_url).body() }.getOrNull()
                    }

                    val remoteVersionCode = manifest?.versionCode ?: 0
                    // Name precedence is the manifest's versionName, then tag_name, then the
                    // release title, each with a leading v stripped.
                    val remoteVersionName = (manifest?.versionName
                        ?.takeIf { it.isNotBlank() }
                        ?: release.tag_name.ifBlank { release.name })
                        .removePrefix("v")
                        .removePrefix("V")

                    val isNewer = isRemoteVersionNewer(
                        currentVersionCode = currentVersionCode,
                        currentVersionName = currentVersionName,
                        remoteVersionCode = remoteVersionCode,
                        remoteVersionName = remoteVersionName
                    )

                    // publishedAt keeps the first 10 characters of GitHub's ISO 8601 timestamp,
                    // which is its date part. A blank landing page falls back to the endpoint
                    // page, and blank notes fall back to a fixed text.
                    Result.success(
                        OtaReleaseInfo(
                            sourceType = OtaSourceType.GITHUB_RELEASES,
                            versionCode = remoteVersionCode,
                            versionName = remoteVersionName.ifBlank { "latest" },
                            apkDownloadUrl = apkAsset.browser_download_url,
                            landingPageUrl = release.html_url.ifBlank { endpoint.landingPageUrl },
                            releaseNotes = (manifest?.releaseNotes?.takeIf { it.isNotBlank() } ?: release.body)
                                .ifBlank { "New build ready from GitHub Releases." },
                            publishedAt = release.published_at.take(10),
                            isUpdateAvailable = isNewer
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of reporting a failed check.
            throw e
        } catch (e: Exception) {
            // Other errors become an IllegalStateException with the cause attached, keeping the
            // original message when there is one.
            Result.failure(IllegalStateException(e.message ?: "Failed checking update source.", e))
        }
    }

    /**
     * Fetches one manifest and maps it to OtaReleaseInfo. It serves domain sources and the GitHub
     * Pages fallback. Exceptions from getManifest propagate to the catch in checkForUpdate.
     */
    private suspend fun fetchManifestRelease(
        manifestUrl: String,
        fallbackLandingUrl: String,
        currentVersionCode: Int,
        currentVersionName: String
    ): Result<OtaReleaseInfo> {
        val response = api.getManifest(manifestUrl)
        val body = response.body()
        return if (response.isSuccessful && body != null) {
            val resolvedApk = resolveApkDownloadUrl(body.apkUrl, manifestUrl)
            // A blank webUrl in the manifest falls back to the landing page derived from the
            // source.
            val landing = body.webUrl.trim().ifBlank { fallbackLandingUrl }
            val newer = isRemoteVersionNewer(
                currentVersionCode = currentVersionCode,
                currentVersionName = currentVersionName,
                remoteVersionCode = body.versionCode,
                remoteVersionName = body.versionName
            )
            // A blank versionName shows as "build N", so code 42 gives "build 42". publishedAt is
            // cut to its first 10 characters.
            Result.success(
                OtaReleaseInfo(
                    sourceType = OtaSourceType.DOMAIN_MANIFEST,
                    versionCode = body.versionCode,
                    versionName = body.versionName.ifBlank { "build ${body.versionCode}" },
                    apkDownloadUrl = resolvedApk,
                    landingPageUrl = landing,
                    releaseNotes = body.releaseNotes.ifBlank { "Updated Spendles APK published to your domain." },
                    publishedAt = body.publishedAt.take(10),
                    isUpdateAvailable = newer
                )
            )
        } else {
            // Covers both a non-2xx status and a successful reply with no parsed body.
            Result.failure(
                IllegalStateException("Could not reach $manifestUrl (HTTP ${response.code()}).")
            )
        }
    }

    /**
     * Downloads the APK at [url] into [target] with this service's client, reporting the fraction
     * done after each chunk (nothing while the server sends no length). A non-2xx reply fails.
     */
    suspend fun downloadApk(url: String, target: File, onProgress: (Float) -> Unit): Result<File> = withContext(Dispatchers.IO) {
        // runCatching turns HTTP and I/O errors into Result.failure. The call blocks, so it runs
        // on Dispatchers.IO, and onProgress is invoked on that IO thread.
        runCatching {
            okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) {
                    throw IllegalStateException("Could not download $url (HTTP ${response.code}).")
                }
                // contentLength() is -1 when no length is sent, and then progress is skipped. With
                // 200000 bytes, a first read of 65536 bytes reports about 0.33.
                val total = body.contentLength()
                // Parent folders are created first. An existing file at target is overwritten.
                target.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var done = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            if (total > 0) onProgress(done.toFloat() / total)
                        }
                    }
                }
                // The file is returned only after both streams have closed, so it is fully written
                // when the Result succeeds.
                target
            }
        }
    }
}
