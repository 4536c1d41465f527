package com.example.data

/**
 * Data class describing a resolved remote endpoint for OTA latest version querying.
 */
public data class ResolvedOtaEndpoint(
    val type: OtaSourceType,
    val queryUrl: String,
    val landingPageUrl: String,
    val repoSlug: String = ""
)
