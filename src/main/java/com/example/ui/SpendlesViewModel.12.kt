package com.example.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.activity.result.IntentSenderRequest
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AuthenticatedGoogleUser
import com.example.data.OtaUpdateService
import com.example.data.ResolvedOtaEndpoint
import com.example.data.SheetsAuthStepResult
import com.example.data.SpendlesPreferences
import com.example.data.SpendlesRepository
import com.example.data.TransactionsSheetService
import com.example.domain.SyncBannerState
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class SpendlesViewModel(
    application: Application,
    private val repository: SpendlesRepository,
    private val sheetService: TransactionsSheetService,
    private val otaService: OtaUpdateService,
) : AndroidViewModel(application) {
    /** Interactive / optional user-triggered Sheets sync for the current [SpendlesPreferences]. */
    fun refreshFromGoogleSheet(activity: Activity) {
        val state = uiState.value
        val prefs = state.preferences

        // Sandbox mode or a missing spreadsheet id has nothing to sync against.
        if (!prefs.isLiveMode || prefs.spreadsheetId.isNullOrBlank()) {
            return showMessage("Link a Google Sheet first in Sheet Sync settings")
        }

        viewModelScope.launch {
            controlsState.update {
                it.copy(syncBanner = SyncBannerState.Syncing("Syncing ${prefs.sheetTabName}..."))
            }
            withValidToken(activity) { token ->
                sheetRefreshAction(prefs).invoke(token)
            }
        }
    }

    fun switchToSandboxMode() {
        viewModelScope.launch {
            repository.switchToSandboxMode()
            controlsState.update {
                it.copy(
                    syncBanner = null,
                )
            }
            showMessage("Switched to Sandbox Ledger preview")
        }
    }

    private var cachedAccessToken: String? = null
    private var cachedSignedInUser: AuthenticatedGoogleUser? = null
    private val _pendingOAuthConsent = MutableStateFlow<IntentSenderRequest?>(null)
    private var pendingPostAuthAction: (suspend (String) -> Unit)? = null

    /**
     * Sequentially fetches/caches Drive and Sheets OAuth tokens transparently,
     * opening Google System Consent Dialog layers when explicitly blocked.
     */
    private suspend fun withValidToken(
        activity: Activity,
        block: suspend (String) -> Unit,
    ) {
        // A cached non-blank token is used without re-authorizing; the auth flow runs only when
        // nothing is cached.
        if (!cachedAccessToken.isNullOrBlank()) {
            block(cachedAccessToken!!)
            return
        }

        // No cached token: authenticate and authorize Drive and Sheets access
        val authResult = sheetService.authenticateAndAuthorizeDriveAndSheets(
            activity = activity,
            currentUser = cachedSignedInUser,
        )

        when (authResult) {
            is SheetsAuthStepResult.Ready -> {
                // Cached before running the block so later calls in this ViewModel skip
                // authorization.
                cachedAccessToken = authResult.accessToken
                // A null user keeps the previously cached user and saved details.
                authResult.user?.let { user ->
                    cachedSignedInUser = user
                    repository.saveSignedInUser(user.email, user.displayName)
                }
                block(authResult.accessToken)
            }
            is SheetsAuthStepResult.NeedsConsent -> {
                // Only one action waits for consent at a time; a second NeedsConsent before a
                // result arrives replaces the earlier block, which then never runs.
                pendingPostAuthAction = block
                _pendingOAuthConsent.value = authResult.intentSenderRequest
            }
            is SheetsAuthStepResult.Failed -> {
                // Same reset as a failed consent result, because the caller's block is never
                // invoked on failure.
                controlsState.update {
                    it.copy(
                        syncBanner = null,
                    )
                }
                csvTriageState.update { it.copy(isProcessing = false) }
                isSavingManualState.value = false
                _sheetSyncWizard.update {
                    it.copy(
                        isAuthorizing = false,
                        isLoadingSheets = false,
                        isSyncing = false,
                        isCreatingSheet = false,
                        isCheckingAppScript = false,
                        appScriptError = authResult.message,
                    )
                }
                showMessage(authResult.message)
            }
        }
    }

    fun consumePendingOAuthConsent() {
        // Clears the request once it has been handed to the UI, so the same consent dialog is not
        // launched again.
        _pendingOAuthConsent.value = null
    }

    fun onOAuthConsentResult(resultCode: Int, data: Intent?) {
        _pendingOAuthConsent.value = null
        val tokenResult = sheetService.extractTokenFromConsentIntent(data)
        val access = tokenResult.getOrNull()
        // Taken and cleared before the result is checked, so a repeated or late consent result can
        // never run the same action twice.
        val block = pendingPostAuthAction
        pendingPostAuthAction = null
        // Both a success code and an extracted token are required; either alone falls through to
        // the error path.
        if (resultCode == Activity.RESULT_OK && access != null) {
            cachedAccessToken = access
            block?.let {
                // The callback is not suspending, so the resumed action runs in viewModelScope.
                viewModelScope.launch { it(access) }
            }
            return
        }
        val message = when {
            // When the dialog reported success or returned data, the extraction error explains the
            // failure better; otherwise it is treated as a plain cancel.
            resultCode == Activity.RESULT_OK || data != null -> {
                tokenResult.exceptionOrNull()?.message ?: "Google Drive & Sheets authorization was cancelled."
            }
            else -> "Google Drive & Sheets authorization was cancelled."
        }
        // The waiting action is dropped, so every in-progress flag is cleared here or its spinner
        // would never stop.
        controlsState.update {
            it.copy(
                syncBanner = null,
            )
        }
        csvTriageState.update { it.copy(isProcessing = false) }
        isSavingManualState.value = false
        _sheetSyncWizard.update {
            it.copy(
                isAuthorizing = false,
                isLoadingSheets = false,
                isSyncing = false,
                isCreatingSheet = false,
                isCheckingAppScript = false,
                appScriptError = message,
            )
        }
        showMessage(message)
    }

    // ------------------------------------------------------------------------
    // OTA UPDATER LOGIC
    // ------------------------------------------------------------------------

    // Helper to resolve OTA URLs the same way as the service does
    fun resolveOtaEndpoint(rawInput: String): ResolvedOtaEndpoint = otaService.resolveEndpoint(rawInput)

    fun saveAndCheckOtaSettings(
        otaSourceUrl: String,
        autoCheckOnLaunch: Boolean,
        liveWebDomainUrl: String
    ) {
        viewModelScope.launch {
            // Save preferences
            repository.saveOtaSettings(otaSourceUrl, autoCheckOnLaunch, liveWebDomainUrl)
            
            // Immediately check if update exists (silent = false to give UI feedback)
            if (otaSourceUrl.isNotBlank()) {
                checkForOtaUpdates(otaSourceUrl, silent = false)
            } else {
                // No source configured: reset to the built-in version state
                _otaState.update { OtaUpdateUiState("1.0.5", 6) }
                showMessage("Saved Over-the-Air update preferences")
            }
        }
    }

}
