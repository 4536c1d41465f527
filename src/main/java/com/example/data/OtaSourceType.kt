package com.example.data

/**
 * OTA distribution strategies.
 */
public enum class OtaSourceType {
    /**
     * Reordering these entries changes their ordinal() values and compareTo results.
     */
    DOMAIN_MANIFEST,
    GITHUB_RELEASES,
    DIRECT_APK
}
