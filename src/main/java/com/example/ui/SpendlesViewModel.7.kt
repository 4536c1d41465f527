package com.example.ui

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AuthenticatedGoogleUser
import com.example.data.SpendlesRepository
import com.example.domain.CsvParser
import com.example.domain.DriveSpreadsheetItem
import com.example.domain.LedgerTransaction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpendlesViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = SpendlesRepository(application)

    private val manualDraftsState = MutableStateFlow<List<ManualTransactionDraft>>(listOf(createBlankManualDraft()))
    private val isSavingManualState = MutableStateFlow(false)

    private val _sheetSyncWizard = MutableStateFlow<SheetSyncWizardUiState?>(null)

    private var cachedAccessToken: String? = null
    private var cachedSignedInUser: AuthenticatedGoogleUser? = null

    // At most 20 rows; a new row takes over the bank and date of the last row.
    fun addManualDraftRow() {
        manualDraftsState.update { current ->
            if (current.size >= 20) return@update current
            val previousBank = current.lastOrNull()?.bankClassifier ?: "2 D&R"
            val previousDate = current.lastOrNull()?.dateIso?.takeIf { it.isNotBlank() } ?: todayIso()
            current + createBlankManualDraft(previousBank, previousDate)
        }
    }

    fun removeManualDraftRow(localId: String) {
        manualDraftsState.update { current ->
            if (current.size <= 1) return@update current
            current.filterNot { it.localId == localId }
        }
    }

    fun updateManualDraft(localId: String, transform: (ManualTransactionDraft) -> ManualTransactionDraft) {
        manualDraftsState.update { current ->
            current.map { draft ->
                if (draft.localId == localId) transform(draft) else draft
            }
        }
    }

    fun saveManualDrafts(activity: Activity?, onSuccess: () -> Unit) {
        // The drafts are snapshotted here. A successful save later replaces the whole list, so any
        // rows edited while the save is running are discarded.
        val drafts = manualDraftsState.value
        if (drafts.isEmpty() || !drafts.all { it.isValid() }) {
            showMessage("Complete Details and Credit or Debit for every row before saving")
            return
        }

        val transactions = drafts.map { draft ->
            val d = CsvParser.normalizeDateIso(draft.dateIso).takeIf { it.isNotBlank() } ?: todayIso()
            LedgerTransaction(
                date = d,
                bankAccount = draft.bankClassifier,
                category = draft.className,
                details = draft.details.trim(),
                credit = draft.parsedCredit(),
                debit = draft.parsedDebit(),
                balance = draft.parsedBalance(),
                isLive = uiState.value.preferences.isLiveMode
            )
        }

        viewModelScope.launch {
            isSavingManualState.value = true
            val prefs = uiState.value.preferences

            // Live mode writes through to the linked sheet and needs a valid access token.
            if (prefs.isLiveMode) {
                withValidToken(activity) { token ->
                    val result = repository.commitTriagedTransactions(transactions, token)
                    // The saving flag is cleared before the result is checked, so it resets on
                    // both success and failure.
                    isSavingManualState.value = false
                    if (result.isSuccess) {
                        // After a save, the form resets to a single blank row that keeps the last
                        // row's bank. The date is not carried over.
                        manualDraftsState.value = listOf(createBlankManualDraft(drafts.lastOrNull()?.bankClassifier ?: "2 D&R"))
                        // On success this shows the count returned by the repository. The
                        // transaction count is only a fallback.
                        showMessage("Saved ${result.getOrDefault(transactions.size)} manual transaction(s) to Google Sheet")
                        onSuccess()
                    } else {
                        showMessage(result.exceptionOrNull()?.message ?: "Failed saving transactions to Google Sheet")
                    }
                }
            } else {
                val result = repository.commitTriagedTransactions(transactions, null)
                isSavingManualState.value = false
                if (result.isSuccess) {
                    manualDraftsState.value = listOf(createBlankManualDraft(drafts.lastOrNull()?.bankClassifier ?: "2 D&R"))
                    showMessage("Added ${result.getOrDefault(transactions.size)} transaction(s) to ledger")
                    onSuccess()
                } else {
                    showMessage(result.exceptionOrNull()?.message ?: "Failed saving transactions")
                }
            }
        }
    }

    fun addForesightExpense(title: String, className: String, targetMonthYm: String, amount: Double, isRecurring: Boolean) {
        // Zero and negative amounts are rejected. The class and target month are not checked here.
        if (title.isBlank() || amount <= 0.0) {
            showMessage("Enter a title and positive Euro amount")
            return
        }
        viewModelScope.launch {
            repository.addForesightExpense(title, className, targetMonthYm, amount, isRecurring)
            showMessage("Added planned $className expense")
        }
    }

    fun deleteForesightExpense(id: Long) {
        viewModelScope.launch {
            repository.deleteForesightExpense(id)
        }
    }

    fun saveForesightAssumptions(income: Double, expenses: Double, safetyBuffer: Double) {
        viewModelScope.launch {
            repository.saveForesightAssumptions(income, expenses, safetyBuffer)
            showMessage("Updated cashflow projection assumptions")
        }
    }

    fun openSyncWizard() {
        val p = uiState.value.preferences
        // Signed-in status comes only from the in-memory token. After a restart, the stored email
        // and name are shown while isSignedIn is false.
        val hasToken = !cachedAccessToken.isNullOrBlank()
        _sheetSyncWizard.value = SheetSyncWizardUiState(
            step = SyncWizardStep.CONNECT_DRIVE,
            isSignedIn = hasToken,
            userEmail = cachedSignedInUser?.email ?: p.signedInEmail,
            userName = cachedSignedInUser?.displayName ?: p.signedInName,
            selectedSpreadsheet = if (p.spreadsheetId.isNotBlank()) {
                // A blank stored title is shown as "Linked Spreadsheet".
                DriveSpreadsheetItem(p.spreadsheetId, p.spreadsheetTitle.takeIf { it.isNotBlank() } ?: "Linked Spreadsheet")
            } else null,
            linkedTabName = p.sheetTabName,
            headerRowNumber = p.columnMapping.headerRowNumber,
            columnMapping = p.columnMapping
        )
        if (hasToken) {
            // The spreadsheet list is loaded up front only when a token is already cached.
            loadSpreadsheetsWithToken(cachedAccessToken!!)
        }
    }
}
