package com.example.ui

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.SpendlesRepository
import com.example.domain.CsvParser
import com.example.domain.CsvTriageItem
import com.example.domain.DuplicateDetector
import com.example.domain.LedgerTransaction
import com.example.domain.OnDeviceClassifier
import com.example.domain.ReconciliationEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpendlesViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = SpendlesRepository(application)

    private val csvTriageState = MutableStateFlow(CsvTriageUiState())

    private val manualDraftsState = MutableStateFlow<List<ManualTransactionDraft>>(emptyList())

    fun loadCsvContent(fileName: String, rawCsv: String) {
        viewModelScope.launch {
            // All rows are classified and duplicate-checked against this one snapshot of the
            // ledger. Rows within the same file are never compared with each other.
            val currentState = uiState.value
            val targetBank = csvTriageState.value.targetBankClassifier
            val parseResult = CsvParser.parse(rawCsv, defaultBankClassifier = targetBank)
            // An unreadable file leaves any queue already loaded untouched.
            if (parseResult.rows.isEmpty()) {
                showMessage("No readable transactions found in $fileName")
                return@launch
            }
            // Rules are read once per load. Rules learned while triaging apply only to later
            // loads.
            val activeRules = repository.triageRules.first()

            // Verification is labelled with the parser's dialect label, not the name of the picked
            // file.
            val verification = ReconciliationEngine.verifyCsvStatement(
                fileName = parseResult.dialectLabel,
                rows = parseResult.rows,
                targetBank = targetBank,
                knownLedgerTransactions = currentState.allTransactions
            )

            // localId pairs the row index with its date, so rows sharing a date stay distinct
            // within one load, e.g. "csv_0_2026-11-27" and "csv_1_2026-11-27" (assuming ISO
            // dates). Ids repeat across loads because the index restarts at 0.
            val triageItems = parseResult.rows.mapIndexed { index, csvRow ->
                val classifierTarget = csvRow.suggestedBankClassifier ?: targetBank
                val classificationMatch = OnDeviceClassifier.classify(
                    details = csvRow.details,
                    credit = csvRow.credit,
                    debit = csvRow.debit,
                    suggestedClass = csvRow.suggestedClass,
                    activeRules = activeRules,
                    historicalTransactions = currentState.allTransactions
                )
                val duplicateMatch = DuplicateDetector.matchIncomingRow(
                    dateIso = csvRow.dateIso,
                    bankClassifier = classifierTarget,
                    details = csvRow.details,
                    credit = csvRow.credit,
                    debit = csvRow.debit,
                    existingTransactions = currentState.allTransactions
                )
                // Rows that match an existing transaction start excluded from the commit. The user
                // can still include them with toggleTriageItemIncluded.
                CsvTriageItem(
                    localId = "csv_${index}_${csvRow.dateIso}",
                    dateIso = csvRow.dateIso,
                    bankClassifier = classifierTarget,
                    details = csvRow.details,
                    credit = csvRow.credit,
                    debit = csvRow.debit,
                    balance = csvRow.balance,
                    assignedClass = classificationMatch.className,
                    confidence = classificationMatch.confidence,
                    classificationReason = classificationMatch.reason,
                    duplicateMatch = duplicateMatch,
                    includeInCommit = duplicateMatch == null
                )
            }

            csvTriageState.update {
                it.copy(
                    fileName = fileName,
                    items = triageItems,
                    verification = verification
                )
            }
            showMessage("Parsed ${triageItems.size} rows (${parseResult.dialectLabel})")
        }
    }

    fun updateTriageItemClass(localId: String, className: String) {
        csvTriageState.update { state ->
            state.copy(
                items = state.items.map {
                    if (it.localId == localId) it.copy(assignedClass = className) else it
                }
            )
        }
        // The item is read after the update, so it already carries the new class. The rule takes
        // the text before the first " · ", capped at 24 characters: "Albert Heijn 1422 Amsterdam"
        // becomes "Albert Heijn 1422 Amster".
        val item = csvTriageState.value.items.find { it.localId == localId } ?: return
        // Learn a merchant rule from the leading part of the details text.
        val cleanPattern = item.details.split(" · ").firstOrNull()?.take(24)
        if (!cleanPattern.isNullOrBlank()) {
            viewModelScope.launch {
                repository.learnMerchantRule(cleanPattern, className)
            }
        }
    }

    fun updateTriageItemBank(localId: String, bankClassifier: String) {
        csvTriageState.update { state ->
            state.copy(
                items = state.items.map {
                    if (it.localId == localId) it.copy(bankClassifier = bankClassifier) else it
                }
            )
        }
    }

    fun toggleTriageItemIncluded(localId: String) {
        csvTriageState.update { state ->
            state.copy(
                items = state.items.map {
                    if (it.localId == localId) it.copy(includeInCommit = !it.includeInCommit) else it
                }
            )
        }
    }

    fun clearTriageQueue() {
        // Clearing keeps the chosen target bank, so the next load parses against the same bank.
        csvTriageState.update { CsvTriageUiState(targetBankClassifier = it.targetBankClassifier) }
    }

    fun commitTriageQueue(activity: Activity) {
        val currentState = csvTriageState.value
        val includedItems = currentState.items.filter { it.includeInCommit }
        if (includedItems.isEmpty()) {
            showMessage("Select at least one row to commit")
            return
        }
        // Ledger rows are built before the coroutine starts, so triage edits made after this call
        // do not change what is committed. Each row records the live-mode flag as read here, while
        // the branch below reads the flag again inside the coroutine.
        val ledgerRows = includedItems.map { item ->
            LedgerTransaction(
                dateIso = item.dateIso,
                bankClassifier = item.bankClassifier,
                assignedClass = item.assignedClass,
                details = item.details,
                credit = item.credit,
                debit = item.debit,
                balance = item.balance,
                isLiveMode = uiState.value.preferences.isLiveMode
            )
        }
        viewModelScope.launch {
            csvTriageState.update { it.copy(isCommitting = true) }
            val isLiveNow = uiState.value.preferences.isLiveMode
            if (isLiveNow) {
                withValidToken(activity) { token ->
                    repository.commitTriagedTransactions(ledgerRows, token)
                        .onSuccess { count ->
                            clearTriageQueue()
                            showMessage("Committed $count row(s) to cloud mirror")
                        }
                        .onFailure { error ->
                            showMessage(error.message ?: "Commit failed")
                        }
                }
            } else {
                // Local commits pass no token.
                val result = repository.commitTriagedTransactions(ledgerRows, null)
                // The committing flag is reset before the result is handled, on success and on
                // failure alike.
                csvTriageState.update { it.copy(isCommitting = false) }
                result.onSuccess { appended ->
                    clearTriageQueue()
                    showMessage("Added $appended row(s) to local ledger")
                }.onFailure { error ->
                    showMessage(error.message ?: "Commit failed")
                }
            }
        }
    }

    fun loadSampleIngCsv() {
        val sampleCsv = """
            "Date";"Name / Description";"Account";"Counterparty";"Code";"Debit/credit";"Amount (EUR)";"Transaction type";"Notifications";"Resulting balance"
            "20261127";"Albert Heijn 1422 Amsterdam";"NL88INGB0001234567";"";"BA";"Af";"64,25";"Betaalautomaat";"Groceries";"17482,39"
            "20261128";"Jumbo Fresh Market";"NL88INGB0001234567";"";"BA";"Af";"128,10";"Betaalautomaat";"Duplicate check test";"17354,29"
            "20261128";"NS Groep Reizigers";"NL88INGB0001234567";"";"BA";"Af";"19,40";"Betaalautomaat";"Train ticket";"17334,89"
            "20261129";"Monthly Household Salary Deposit";"NL88INGB0001234567";"";"OV";"Bij";"4350,00";"Overschrijving";"Salary Nov Bonus";"21684,89"
        """.trimIndent()
        loadCsvContent("ING_2 D&R_Nov2026.csv", sampleCsv)
    }

    fun prepareManualEntryDefaults() {
        // A draft is added only when none exist, so drafts already in progress are kept.
        if (manualDraftsState.value.isEmpty()) {
            val defaultBank = uiState.value.filterState.selectedBanks.firstOrNull() ?: "2 D&R"
            manualDraftsState.value = listOf(createBlankManualDraft(defaultBank))
        }
    }
}
