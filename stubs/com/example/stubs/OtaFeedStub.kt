// Stand-in for the OTA update sources OtaUpdateService reads: a static file host serving
// stubs/ota/ (version.json and a small .apk) under /ota/, and a replacement for the GitHub
// releases API (api.github.com) that builds the release JSON from stubs/github/releases.json and
// the files in stubs/ota/, with release downloads served like github.com's. The app's feed URL is
// feedUrl; spendles.github.apiBaseUrl points at baseUrl (see StandIns).
package com.example.stubs

import java.io.File

class OtaFeedStub(
    private val filesDir: File = File(stubsDir, "ota"),
    releasesFile: File = File(stubsDir, "github/releases.json")
) : StubServer() {

    /** What a user types as the update domain: the app fetches <feedUrl>/version.json. */
    val feedUrl: String get() = baseUrl + "ota"

    private val repos = readJsonFile(releasesFile)["repos"].obj()

    override fun handle(request: Request): Reply {
        val p = request.path
        if (request.method != "GET") throw HttpError(404, "Not Found")
        return when {
            p.size == 2 && p[0] == "ota" -> file(p[1])
            // github.com/{owner}/{repo}/releases/download/{tag}/{name}
            p.size == 6 && p[2] == "releases" && p[3] == "download" -> {
                val release = releases(p[0], p[1]).firstOrNull { it["tag_name"] == p[4] } ?: throw HttpError(404, "Not Found")
                if (p[5] !in release["assets"].list()) throw HttpError(404, "Not Found")
                file(p[5])
            }
            p.firstOrNull() == "repos" && p.size >= 3 -> githubApi(request, p[1], p[2], p.drop(3))
            else -> throw HttpError(404, "Not Found")
        }
    }

    override fun errorReply(error: HttpError) =
        jsonReply(mapOf("message" to error.message, "documentation_url" to "https://docs.github.com/rest"), error.code)

    private fun file(name: String): Reply {
        val file = File(filesDir, name).takeIf { it.isFile && !name.startsWith(".") && '/' !in name } ?: throw HttpError(404, "Not Found")
        val type = when (file.extension) {
            "json" -> "application/json"
            "apk" -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }
        return Reply(200, file.readBytes(), type)
    }

    private fun releases(owner: String, repo: String): List<Map<String, Any?>> {
        val entry = repos["$owner/$repo"] ?: throw HttpError(404, "Not Found")
        // Like GitHub, the newest first and drafts hidden from anonymous callers.
        return entry.obj()["releases"].list().map { it.obj() }.filter { it["draft"] != true }
            .sortedByDescending { it["published_at"] as String }
    }

    private fun githubApi(request: Request, owner: String, repo: String, rest: List<String>): Reply {
        // GitHub refuses API calls that carry no User-Agent.
        if (request.header("User-Agent").isNullOrBlank()) {
            throw HttpError(403, "Request forbidden by administrative rules. Please make sure your request has a User-Agent header")
        }
        val all = releases(owner, repo)
        return when (rest) {
            emptyList<String>() -> jsonReply(
                mapOf("full_name" to "$owner/$repo", "private" to false, "html_url" to "${baseUrl}$owner/$repo")
            )
            listOf("releases") -> jsonReply(all.map { releaseJson(owner, repo, it) })
            listOf("releases", "latest") -> jsonReply(
                releaseJson(owner, repo, all.firstOrNull { it["prerelease"] != true } ?: throw HttpError(404, "Not Found"))
            )
            else -> throw HttpError(404, "Not Found")
        }
    }

    private fun releaseJson(owner: String, repo: String, release: Map<String, Any?>): Map<String, Any?> {
        val tag = release["tag_name"] as String
        return mapOf(
            "tag_name" to tag, "name" to release["name"], "body" to release["body"],
            "draft" to false, "prerelease" to (release["prerelease"] == true), "published_at" to release["published_at"],
            "html_url" to "${baseUrl}$owner/$repo/releases/tag/$tag",
            "assets" to release["assets"].list().map { it as String }.map { name ->
                mapOf(
                    "name" to name, "size" to File(filesDir, name).length(),
                    "browser_download_url" to "${baseUrl}$owner/$repo/releases/download/$tag/$name"
                )
            }
        )
    }
}
