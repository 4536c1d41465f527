package com.example.data

import com.squareup.moshi.JsonClass

/**
 * Flat JSON shape of the OTA manifest.
 */
@JsonClass(generateAdapter = true)
data class OtaManifestDto(
    val versionCode: Int = 0,
    val versionName: String = "",
    val apkUrl: String = "",
    val releaseNotes: String = "",
    val publishedAt: String = "",
    val webUrl: String = "",
)
