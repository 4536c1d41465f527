package com.example.data

/**
 * Result of a parsed OTA check.
 */
public data class OtaReleaseInfo(
    val sourceType: OtaSourceType,
    val versionCode: Int,
    val versionName: String,
    val apkDownloadUrl: String,
    val landingPageUrl: String,
    val releaseNotes: String,
    val publishedAt: String,
    val isUpdateAvailable: Boolean
)
