/*
 * Finishes linking Drive with a token. It takes the signed-in user from cache or a profile fetch,
 * marks the wizard connected, then loads the spreadsheets.
 */
package com.example.ui

import kotlinx.coroutines.flow.update

internal suspend fun connectGoogleDriveWithToken(model: SpendlesViewModel, token: String) {
    var userInfo = model.cachedSignedInUser
    if (userInfo == null) {
        val fetched = model.repository.fetchDriveProfileUser(token)
        if (fetched != null) {
            userInfo = fetched
            model.cachedSignedInUser = fetched
            model.repository.saveSignedInUser(fetched.email, fetched.displayName)
        }
    }
    // If the fetch returned null, the wizard keeps its earlier email and display name.
    model._sheetSyncWizard.update { wiz ->
        wiz.copy(
            isConnectingDrive = false,
            isDriveConnected = true,
            connectedEmail = userInfo?.email ?: wiz.connectedEmail,
            connectedDisplayName = userInfo?.displayName ?: wiz.connectedDisplayName
        )
    }
    model.loadSpreadsheetsWithToken(token)
}
