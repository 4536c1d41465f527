package com.example.ui

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.SpendlesRepository
import com.example.domain.DriveSpreadsheetItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpendlesViewModel(application: Application) : AndroidViewModel(application) {



    private val _sheetSyncWizard = MutableStateFlow(SheetSyncWizardUiState())

    private var cachedAccessToken: String? = null

    /**
     * This must be assigned before any Drive loading call, or access throws.
     */
    lateinit var repository: SpendlesRepository

    fun goToWizardStep(targetStep: SyncWizardStep) {
        val currentState = _sheetSyncWizard.value
        val canGo = when (targetStep) {
            SyncWizardStep.CONNECT_DRIVE -> true
            SyncWizardStep.SELECT_SHEET_AND_TAB -> true
            // Columns can only be mapped once a spreadsheet and tab are chosen and columns were
            // detected. Otherwise the call is silently ignored and no error is set.
            SyncWizardStep.MAP_COLUMNS -> {
                currentState.selectedSpreadsheet != null && currentState.selectedTabName.isNotBlank() && currentState.detectedColumns.isNotEmpty()
            }
        }
        if (canGo) {
            _sheetSyncWizard.update { it.copy(step = targetStep, errorMessage = null) }
        }
    }

    fun connectGoogleDrive(activity: Activity?, forceNewAccount: Boolean = false) {
        viewModelScope.launch {
            // A forced reconnect drops the cached token so a fresh account is requested
            if (forceNewAccount) {
                cachedAccessToken = null
            }
            withValidToken(activity) { token -> loadSpreadsheetsWithToken(token) }
        }
    }

    fun refreshDriveSpreadsheets(activity: Activity?) {
        viewModelScope.launch {
            withValidToken(activity) { token -> loadSpreadsheetsWithToken(token) }
        }
    }

    private fun loadSpreadsheetsWithToken(token: String) {
        viewModelScope.launch {
            _sheetSyncWizard.update { it.copy(isLoadingSpreadsheets = true, errorMessage = null) }
            val res = repository.listDriveSpreadsheets(token)
            if (res.isSuccess) {
                val list = res.getOrDefault(emptyList())
                _sheetSyncWizard.update {
                    it.copy(isLoadingSpreadsheets = false, spreadsheets = list, errorMessage = null)
                }
            } else {
                val err = res.exceptionOrNull()?.message ?: "Could not load Google Drive spreadsheets"
                // HTTP 401 means the token was rejected, so it is dropped from the cache. The
                // check only matches the status text inside the error message.
                if (err.contains("401")) {
                    cachedAccessToken = null
                }
                _sheetSyncWizard.update {
                    it.copy(isLoadingSpreadsheets = false, errorMessage = err)
                }
            }
        }
    }

    fun confirmDriveAndAdvance() {
        // The snapshot is read before the step changes, so the checks below use the state at the
        // time of the call.
        val currentStateSnapshot = _sheetSyncWizard.value
        if (!currentStateSnapshot.isDriveConnected) return
        
        _sheetSyncWizard.update { it.copy(step = SyncWizardStep.SELECT_SHEET_AND_TAB, errorMessage = null) }
        
        // Load the tabs of an already selected spreadsheet if they are still missing
        val selected = currentStateSnapshot.selectedSpreadsheet
        if (selected != null && currentStateSnapshot.availableTabs.isEmpty()) {
            val token = cachedAccessToken
            // Tabs are loaded only with an already cached token. Without one, nothing is loaded
            // here.
            if (!token.isNullOrBlank()) {
                loadTabsForSpreadsheet(token, selected)
            }
        }
    }

    fun updateWizardSearchQuery(query: String) {
        _sheetSyncWizard.update { it.copy(searchQuery = query) }
    }

    fun selectDriveSpreadsheet(activity: Activity?, item: DriveSpreadsheetItem) {
        // Old tabs and the tab name are cleared at once, so nothing from the previous spreadsheet
        // stays selectable while the new tabs load.
        _sheetSyncWizard.update {
            it.copy(
                selectedSpreadsheet = item,
                isLoadingTabs = true,
                availableTabs = emptyList(),
                selectedTabName = "",
                errorMessage = null
            )
        }
        viewModelScope.launch {
            withValidToken(activity) { token -> loadTabsForSpreadsheet(token, item) }
        }
    }

}
