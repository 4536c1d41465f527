/*
 * Captures the view model and spreadsheet item; invoking with a token loads that item's tabs.
 */
package com.example.ui

import com.example.domain.DriveSpreadsheetItem

internal class DriveSpreadsheetLoader(
    private val viewModel: SpendlesViewModel,
    private val item: DriveSpreadsheetItem,
) {
    suspend operator fun invoke(token: String) = viewModel.loadTabsForSpreadsheet(token, item)
}
