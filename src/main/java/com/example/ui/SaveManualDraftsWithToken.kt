/*
 * Writes the rows to the sheet with the token and clears the saving flag whatever the result. On
 * success it resets the drafts to one blank draft and calls onSuccess.
 */
package com.example.ui

import com.example.domain.LedgerTransaction

internal suspend fun saveManualDraftsWithToken(
    model: SpendlesViewModel,
    rows: List<LedgerTransaction>,
    drafts: List<ManualTransactionDraft>,
    onSuccess: () -> Unit,
    token: String,
) {
    val result = model.repository.commitTriagedTransactions(rows, token)
    model.isSavingManualState.value = false
    if (result.isSuccess) {
        // The blank draft keeps the last draft's bank, or the default bank when drafts is empty.
        val bank = drafts.lastOrNull()?.bankClassifier ?: "2 A&S"
        model.manualDraftsState.value = listOf(model.createBlankManualDraft(bank))
        val writtenTab = model.uiState.value.preferences.sheetTabName
        model.showMessage("Filled ${result.getOrNull()} row(s) in '$writtenTab'")
        onSuccess()
    } else {
        model.showMessage(result.exceptionOrNull()?.message ?: "Failed writing rows to sheet")
    }
}
