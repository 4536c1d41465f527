/*
 * Starts linking Google Drive by marking the wizard as connecting, then runs
 * connectGoogleDriveWithToken once withValidToken supplies a token.
 */
package com.example.ui

import android.app.Activity
import kotlinx.coroutines.flow.update

internal suspend fun connectGoogleDrive(model: SpendlesViewModel, forceNewAccount: Boolean, activity: Activity?) {
    // Forcing a new account drops the cached token and user, so neither is reused.
    if (forceNewAccount) {
        model.cachedAccessToken = null
        model.cachedSignedInUser = null
        model.repository.clearSignedInUser()
    }

    // connectGoogleDriveWithToken clears isConnectingDrive again.
    model._sheetSyncWizard.update {
        it.copy(isConnectingDrive = true)
    }

    model.withValidToken(activity) { token ->
        connectGoogleDriveWithToken(model, token)
    }
}
