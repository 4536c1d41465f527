package com.example.ui

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AuthenticatedGoogleUser
import com.example.data.SpendlesRepository
import com.example.domain.SheetColumnMapping
import com.example.domain.SyncBannerState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpendlesViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = SpendlesRepository(application, KtorSpendlesApiClient())

    private var cachedAccessToken: String? = null
    private var cachedSignedInUser: AuthenticatedGoogleUser? = null

    private val controlsState = MutableStateFlow(LocalControlsState())
    private val _sheetSyncWizard = MutableStateFlow(SheetSyncWizardUiState())
    fun reRunWizardAutoMatch() {
        val w = _sheetSyncWizard.value
        // Also required because maxOf throws on an empty list.
        if (w.detectedColumns.isEmpty()) return
        val maxIndex = w.detectedColumns.maxOf { it.index }
        // Sized to the highest column index so each header lands at its own position, with blanks
        // for gaps; columns at indexes 0 and 3 give ["Date", "", "", "Amount"].
        val headers = MutableList(maxIndex + 1) { "" }
        w.detectedColumns.forEach { headers[it.index] = it.headerName }
        val result = repository.sheetService.gateway.autoMatchColumnsWithConfidence(
            headers,
            w.draftMapping,
            w.headerRowNumber,
        )
        _sheetSyncWizard.update { ww ->
            ww.copy(draftMapping = result.first, matchedFields = result.second, syncError = null)
        }
    }

    fun updateWizardColumnMapping(transform: (SheetColumnMapping) -> SheetColumnMapping) {
        _sheetSyncWizard.update { w ->
            w.copy(draftMapping = transform(w.draftMapping).copy(headerRowNumber = w.headerRowNumber))
        }
    }

    fun confirmMappingAndSyncSheet(activity: Activity?, onSuccess: () -> Unit) {
        val w = _sheetSyncWizard.value
        val spreadsheet = w.selectedSpreadsheet ?: return
        // A missing spreadsheet or blank tab name makes this a silent no-op, with no error shown.
        val tabName = w.selectedTabName.trim().takeIf { it.isNotBlank() } ?: return
        val mappingRow = w.draftMapping.copy(headerRowNumber = w.headerRowNumber)

        viewModelScope.launch {
            suspend fun syncWithToken(token: String?) {
                val result = repository.connectAndSyncGoogleSheet(
                    token,
                    spreadsheet.id,
                    tabName,
                    mappingRow,
                )
                if (result.isSuccess) {
                    val payload = result.getOrThrow()
                    controlsState.update { it.copy(syncBanner = null) }
                    _sheetSyncWizard.update { it.copy(isSyncing = false, syncError = null) }
                    showMessage("Synced ${payload.transactions.size} rows from '${payload.spreadsheetTitle} · ${payload.resolvedTabName}'")
                    onSuccess()
                } else {
                    val message = result.exceptionOrNull()?.message ?: "Failed syncing '${spreadsheet.name}'"
                    // A message mentioning 401 drops the cached token, so the next sync must
                    // obtain a fresh one.
                    if ("401" in message) cachedAccessToken = null
                    controlsState.update { it.copy(syncBanner = SyncBannerState.Error(message)) }
                    _sheetSyncWizard.update { it.copy(isSyncing = false, syncError = message) }
                }
            }

            // Marked as syncing before either branch runs, so both token paths share one progress
            // state.
            _sheetSyncWizard.update { it.copy(isSyncing = true, syncError = null) }
            controlsState.update { it.copy(syncBanner = SyncBannerState.Syncing("Syncing '$tabName'...")) }
            // Without a Drive connection or a cached token, sync without an access token.
            if (!w.isDriveConnected && cachedAccessToken.isNullOrBlank()) {
                syncWithToken(null)
                return@launch
            }
            withValidToken(activity) { token ->
                syncWithToken(token)
            }
        }
    }

    fun signOutGoogle() {
        viewModelScope.launch {
            cachedSignedInUser = null
            cachedAccessToken = null
            repository.clearSignedInUser()
            // Resets every wizard field, including the selected spreadsheet and the draft mapping.
            _sheetSyncWizard.update { SheetSyncWizardUiState() }
            showMessage("Signed out of Google account")
        }
    }
}
