/*
 * Models the banner's sync states as a closed set, so a when over it can cover every case without
 * an else.
 */
package com.example.domain

/** Sync status shown in the banner. */
sealed interface SyncBannerState {
    data object SandboxDemo : SyncBannerState
    data class Syncing(val message: String) : SyncBannerState
    data class ConnectedReady(
        val spreadsheetTitle: String,
        val lastSyncFormatted: String,
        val rowCount: Int,
    ) : SyncBannerState

    data class Error(val message: String) : SyncBannerState
}
