/*
 * Passes the sheet, tab, current wizard state, row and token unchanged to the view model's
 * reloadWithToken, adding no logic of its own.
 */
package com.example.ui

import com.example.domain.DriveSpreadsheetItem

internal suspend fun changeWizardHeaderRowWithToken(
    model: SpendlesViewModel,
    sheet: DriveSpreadsheetItem,
    tab: String,
    current: SheetSyncWizardUiState,
    row: Int,
    token: String,
) {
    model.reloadWithToken(
        sheet, tab,
        current, row, token
    )
}
