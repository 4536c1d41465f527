package com.example.ui

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.SpendlesRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpendlesViewModel(
    application: Application,
    initialPrefs: SpendlesPreferences
) : AndroidViewModel(application) {
    private val repository: SpendlesRepository = SpendlesRepository(prefs = initialPrefs)
    private var cachedAccessToken: String? = null
    private val _sheetSyncWizard = MutableStateFlow(SheetSyncWizardUiState())

    fun confirmSheetTabAndInspectColumns(activity: Activity) {
        // Snapshot taken before launching. The coroutine reads draftMapping and isDriveConnected
        // from it, not from later state.
        val currentWizard = _sheetSyncWizard.value
        // With no spreadsheet selected, the call is ignored and no error is shown.
        val selectedSheet = currentWizard.selectedSpreadsheet ?: return
        // Surrounding whitespace is trimmed, so a name of only spaces counts as blank.
        val tabName = currentWizard.selectedTabName.trim()
        if (tabName.isBlank()) {
            _sheetSyncWizard.update { it.copy(errorMessage = "Select a tab before continuing.") }
            return
        }

        viewModelScope.launch {
            // Clears any earlier error and marks the wizard busy before the request. Each result
            // handler below sets isWorking back to false.
            _sheetSyncWizard.update { it.copy(isWorking = true, errorMessage = null) }

            // A token is only requested when Drive is connected or one is already cached.
            if (currentWizard.isDriveConnected || !this@SpendlesViewModel.cachedAccessToken.isNullOrBlank()) {
                withValidToken(activity) { token ->
                    repository.inspectTabColumns(
                        spreadsheetId = selectedSheet.id,
                        tabName = tabName,
                        mapping = currentWizard.draftMapping,
                        accessToken = token
                    ).onSuccess { match ->
                        _sheetSyncWizard.update {
                            // Success moves the wizard to column mapping and replaces the draft
                            // mapping with the one the repository matched.
                            it.copy(
                                isWorking = false,
                                step = SyncWizardStep.MAP_COLUMNS,
                                headerRowNumber = match.headerRowNumber,
                                detectedColumns = match.detectedColumns,
                                matchedFields = match.matchedFields,
                                draftMapping = match.mapping,
                                errorMessage = null
                            )
                        }
                    }.onFailure { error ->
                        _sheetSyncWizard.update {
                            // Falls back to a message naming the tab when the failure carries no
                            // message. The step stays where it was.
                            it.copy(
                                isWorking = false,
                                errorMessage = error.message ?: "Could not inspect headers in '$tabName'"
                            )
                        }
                    }
                }
                // Without this return, the tokenless inspection below would also run after the
                // token path had finished.
                return@launch
            }

            // Reached when Drive is not connected and no token is cached, so the repository is
            // called with a null token.
            repository.inspectTabColumns(
                spreadsheetId = selectedSheet.id,
                tabName = tabName,
                mapping = currentWizard.draftMapping,
                accessToken = null
            ).onSuccess { match ->
                _sheetSyncWizard.update {
                    it.copy(
                        isWorking = false,
                        step = SyncWizardStep.MAP_COLUMNS,
                        headerRowNumber = match.headerRowNumber,
                        detectedColumns = match.detectedColumns,
                        matchedFields = match.matchedFields,
                        draftMapping = match.mapping,
                        errorMessage = null
                    )
                }
            }.onFailure { error ->
                _sheetSyncWizard.update {
                    it.copy(
                        isWorking = false,
                        errorMessage = error.message ?: "Could not inspect headers in '$tabName'"
                    )
                }
            }
        }
    }

    fun changeWizardHeaderRow(activity: Activity, rowNumber: Int) {
        // Snapshot taken before launching. Edits made while the request runs are not seen by it.
        val wizard = _sheetSyncWizard.value
        val spreadsheet = wizard.selectedSpreadsheet ?: return
        // A blank tab name returns from the whole function without setting an error.
        val tabName = wizard.selectedTabName.ifBlank { return }
        viewModelScope.launch {
            _sheetSyncWizard.update { it.copy(isWorking = true, errorMessage = null) }
            if (wizard.isDriveConnected || !this@SpendlesViewModel.cachedAccessToken.isNullOrBlank()) {
                withValidToken(activity) { token ->
                    repository.inspectTabColumns(
                        spreadsheetId = spreadsheet.id,
                        tabName = tabName,
                        mapping = wizard.draftMapping,
                        accessToken = token,
                        explicitHeaderRowNumber = rowNumber
                    ).onSuccess { match ->
                        _sheetSyncWizard.update {
                            // Unlike the first inspection, the step is left unchanged. Only the
                            // header row, columns and mapping are refreshed.
                            it.copy(
                                isWorking = false,
                                headerRowNumber = match.headerRowNumber,
                                detectedColumns = match.detectedColumns,
                                matchedFields = match.matchedFields,
                                draftMapping = match.mapping,
                                errorMessage = null
                            )
                        }
                    }.onFailure { e ->
                        _sheetSyncWizard.update {
                            // The fallback message names the requested row, which may differ from
                            // the one stored in headerRowNumber.
                            it.copy(isWorking = false, errorMessage = e.message ?: "Failed reading header row $rowNumber")
                        }
                    }
                }
                return@launch
            }
            repository.inspectTabColumns(
                spreadsheetId = spreadsheet.id,
                tabName = tabName,
                mapping = wizard.draftMapping,
                accessToken = null,
                explicitHeaderRowNumber = rowNumber
            ).onSuccess { match ->
                _sheetSyncWizard.update {
                    it.copy(
                        isWorking = false,
                        headerRowNumber = match.headerRowNumber,
                        detectedColumns = match.detectedColumns,
                        matchedFields = match.matchedFields,
                        draftMapping = match.mapping,
                        errorMessage = null
                    )
                }
            }.onFailure { e ->
                _sheetSyncWizard.update {
                    it.copy(isWorking = false, errorMessage = e.message ?: "Failed reading header row $rowNumber")
                }
            }
        }
    }
}
