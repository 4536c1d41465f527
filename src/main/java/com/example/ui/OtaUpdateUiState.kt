package com.example.ui

import com.example.data.OtaReleaseInfo

/**
 * The defaults are an idle state with no release and no error. downloadProgress is null while no
 * APK download runs, else the fraction done (0 while the size is unknown).
 */
data class OtaUpdateUiState(
    val installedVersionName: String = "1.0.5",
    val installedVersionCode: Int = 6,
    val isChecking: Boolean = false,
    val latestRelease: OtaReleaseInfo? = null,
    val errorMessage: String? = null,
    val downloadProgress: Float? = null,
    // Set when the dashboard's update banner is dismissed; the banner stays hidden for the session.
    val isBannerDismissed: Boolean = false
)
