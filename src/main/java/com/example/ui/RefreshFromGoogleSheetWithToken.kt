/*
 * Syncs from the Google Sheet tab and column mapping in preferences, using the given token. It
 * then sets the sync banner override and shows the user a message.
 */
package com.example.ui

import com.example.data.SpendlesPreferences
import com.example.domain.SyncBannerState
import kotlinx.coroutines.flow.update

internal suspend fun refreshFromGoogleSheetWithToken(
    model: SpendlesViewModel,
    preferences: SpendlesPreferences,
    token: String,
) {
    val syncResult = model.repository.syncFromGoogleSheet(
        accessToken = token,
        spreadsheetId = preferences.spreadsheetId,
        tabName = preferences.sheetTabName,
        mapping = preferences.columnMapping,
    )
    if (syncResult.isSuccess) {
        // On success the override is cleared, and the message shows the returned row count.
        model.controlsState.update { it.copy(syncOverride = null) }
        model.showMessage("Refreshed ${syncResult.getOrNull()} rows")
    } else {
        val err = syncResult.exceptionOrNull()?.message ?: "Sync failed"
        // An error message containing 401 also clears the cached access token.
        if (err.contains("401")) {
            model.cachedAccessToken = null
        }
        model.controlsState.update { it.copy(syncOverride = SyncBannerState.Error(err)) }
        model.showMessage(err)
    }
}
