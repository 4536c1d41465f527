/*
 * Passes the sheet, tab, wizard state and an obtained token straight to inspectWithToken.
 */
package com.example.ui

import com.example.domain.DriveSpreadsheetItem

internal suspend fun confirmSheetTabAndInspectColumnsWithToken(model: SpendlesViewModel, sheet: DriveSpreadsheetItem, tab: String, wizard: SheetSyncWizardUiState, token: String) {
    model.inspectWithToken(sheet, tab, wizard, token)
}
