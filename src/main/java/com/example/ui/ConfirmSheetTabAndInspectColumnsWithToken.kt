package com.example.ui

import com.example.domain.DriveSpreadsheetItem

/**
 * This token-bound step hands the chosen tab to inspectWithToken unchanged.
 */
private suspend fun confirmSheetTabAndInspectColumnsWithToken(model: SpendlesViewModel, sheet: DriveSpreadsheetItem, tab: String, wizard: SheetSyncWizardUiState, token: String) {
    inspectWithToken(model, sheet, tab, wizard, token)
}
