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

    val repository: SpendlesRepository

    // UI Interaction State
    private val _sheetSyncWizard = MutableStateFlow(SheetSyncWizardUiState())

    // --- Drive integration internals ---
    private var cachedAccessToken: String? = null
    fun selectSpreadsheetByUrlOrId(activity: Activity?, rawUrlOrId: String) {
        val trimmed = rawUrlOrId.trim()
        if (trimmed.isBlank()) {
            _sheetSyncWizard.update { it.copy(error = "Enter a valid Google Sheet link or ID") }
            return
        }
        _sheetSyncWizard.update {
            it.copy(isLoadingTabs = true, fetchedTabs = emptyList(), selectedTabName = "", error = null)
        }
        viewModelScope.launch {
            suspend fun loadWithToken(token: String?) {
                val tabsRes = repository.fetchSpreadsheetTabs(trimmed, token)
                tabsRes
                    .onSuccess { (title, tabs) ->
                        val spreadsheetId = repository.sheetService.gateway.extractSpreadsheetId(trimmed)
                        val preferred = tabs.firstOrNull { it.title.equals("Transactions", ignoreCase = true) }?.title
                            ?: tabs.firstOrNull()?.title ?: ""
                        _sheetSyncWizard.update {
                            it.copy(
                                isLoadingTabs = false,
                                selectedSpreadsheet = DriveSpreadsheetItem(
                                    id = spreadsheetId,
                                    name = title
                                ),
                                fetchedTabs = tabs,
                                selectedTabName = preferred,
                                error = null
                            )
                        }
                    }
                    .onFailure { err ->
                        _sheetSyncWizard.update {
                            it.copy(isLoadingTabs = false, error = err.message ?: "Could not open spreadsheet")
                        }
                    }
            }

            // Without a Drive connection or a cached token, open the sheet without a token
            if (!_sheetSyncWizard.value.isDriveConnected && cachedAccessToken.isNullOrBlank()) {
                loadWithToken(null)
            } else {
                withValidToken(activity) { token -> loadWithToken(token) }
            }
        }
    }

    private fun loadTabsForSpreadsheet(token: String, item: DriveSpreadsheetItem) {
        viewModelScope.launch {
            _sheetSyncWizard.update { it.copy(isLoadingTabs = true, error = null) }
            val res = repository.fetchSpreadsheetTabs(item.id, token)
            res.fold(
                onSuccess = { (resolvedTitle, tabs) ->
                    val prevTab = _sheetSyncWizard.value.selectedTabName
                    val resolved = tabs.firstOrNull { it.title.equals(prevTab, ignoreCase = true) }?.title
                        ?: tabs.firstOrNull { it.title.equals("Transactions", ignoreCase = true) }?.title
                        ?: tabs.firstOrNull()?.title
                        ?: ""
                    _sheetSyncWizard.update {
                        it.copy(
                            isLoadingTabs = false,
                            fetchedTabs = tabs,
                            selectedTabName = resolved,
                            selectedSpreadsheet = item.copy(name = resolvedTitle.ifBlank { item.name }),
                            error = null
                        )
                    }
                },
                onFailure = { error ->
                    val msg = error.message ?: "Could not load tabs from '${item.name}'"
                    if (msg.contains("401")) cachedAccessToken = null
                    _sheetSyncWizard.update { it.copy(isLoadingTabs = false, error = msg) }
                }
            )
        }
    }

    fun selectWizardTab(tabName: String) {
        _sheetSyncWizard.update { it.copy(selectedTabName = tabName, error = null) }
    }

}
