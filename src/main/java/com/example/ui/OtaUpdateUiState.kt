package com.example.ui

import com.example.data.OtaReleaseInfo

/**
 * The defaults are an idle state with no release and no error.
 */
data class OtaUpdateUiState(
    val installedVersionName: String = "1.0.5",
    val installedVersionCode: Int = 6,
    val isChecking: Boolean = false,
    val latestRelease: OtaReleaseInfo? = null,
    val errorMessage: String? = null,
    // Set when the dashboard's update banner is dismissed; the banner stays hidden for the session.
    val isBannerDismissed: Boolean = false
)
