/*
 * Hands the sheet, tab, confirmed column mapping and success callback, with an already obtained
 * token, straight to syncWithToken.
 */
package com.example.ui

import com.example.domain.DriveSpreadsheetItem
import com.example.domain.SheetColumnMapping

internal suspend fun confirmMappingAndSyncSheetWithToken(model: SpendlesViewModel, sheet: DriveSpreadsheetItem, tab: String, confirmedMapping: SheetColumnMapping, onSuccess: () -> Unit, token: String) {
    model.syncWithToken(sheet, tab, confirmedMapping, onSuccess, token)
}
