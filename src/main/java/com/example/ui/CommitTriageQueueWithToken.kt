/*
 * Writes the triaged rows to the sheet with the given token, then ends the committing flag. On
 * success it empties the triage queue and reports the written row count; on failure it shows the
 * error message.
 */
package com.example.ui

import com.example.domain.LedgerTransaction
import kotlinx.coroutines.flow.update

internal suspend fun commitTriageQueueWithToken(
    model: SpendlesViewModel,
    rows: List<LedgerTransaction>,
    token: String,
) {
    val result = model.repository.commitTriagedTransactions(rows, token)
    // Committing is cleared before branching, so it resets on success and failure.
    model.csvTriageState.update { it.copy(isCommitting = false) }
    result.onSuccess {
        model.clearTriageQueue()
        model.showMessage("Wrote $it row(s) to Transactions sheet")
    }.onFailure { e ->
        model.showMessage(e.message ?: "Sheet commit failed")
    }
}
