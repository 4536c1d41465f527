/*
 * Holds one immutable snapshot of a multi-step spreadsheet sync wizard, covering drive connection,
 * spreadsheet and tab choice, header column detection and a draft column mapping, each stage with
 * its own loading flag.
 */
package com.example.ui

import com.example.domain.DriveSpreadsheetItem
import com.example.domain.SheetColumnMapping
import com.example.domain.SheetHeaderColumn
import com.example.domain.SheetTabInfo

/**
 * Every field has a default, so calling it with no arguments gives the first step, CONNECT_DRIVE,
 * with header row 1, empty lists and a null errorMessage.
 */
data class SheetSyncWizardUiState(
    val step: SyncWizardStep = SyncWizardStep.CONNECT_DRIVE,
    val isConnectingDrive: Boolean = false,
    val isDriveConnected: Boolean = false,
    val connectedEmail: String = "",
    val connectedDisplayName: String = "",
    val isLoadingSpreadsheets: Boolean = false,
    val spreadsheets: List<DriveSpreadsheetItem> = emptyList(),
    val searchQuery: String = "",
    val selectedSpreadsheet: DriveSpreadsheetItem? = null,
    val isLoadingTabs: Boolean = false,
    val availableTabs: List<SheetTabInfo> = emptyList(),
    val selectedTabName: String = "",
    val isInspectingColumns: Boolean = false,
    val headerRowNumber: Int = 1,
    val detectedColumns: List<SheetHeaderColumn> = emptyList(),
    val autoMatchedFields: Set<String> = emptySet(),
    val draftMapping: SheetColumnMapping = SheetColumnMapping(),
    val isSyncingFinal: Boolean = false,
    val errorMessage: String? = null
)
