/*
 * Holds a release's tag, name, body, page URL, publish time and assets, each defaulting to an
 * empty string or an empty list.
 */
package com.example.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GitHubReleaseDto(
    val tag_name: String = "",
    val name: String = "",
    val body: String = "",
    val html_url: String = "",
    val published_at: String = "",
    val assets: List<GitHubReleaseAssetDto> = emptyList()
)
