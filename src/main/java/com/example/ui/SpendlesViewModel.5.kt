package com.example.ui

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.SpendlesRepository
import com.example.domain.BudgetForecastEngine
import com.example.domain.CategoryForecastGroup
import com.example.domain.DuplicateSuggestion
import com.example.domain.LedgerTransaction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpendlesViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: SpendlesRepository
    private val csvTriageState: MutableStateFlow<CsvTriageUiState>
    val uiState: StateFlow<SpendlesUiState>

    fun resetClassForecastToAverage(className: String) {
        // The month is read before launching, so the write targets the month selected at call
        // time, even if the selection changes before the coroutine runs.
        val targetMonth = uiState.value.selectedForecastMonthYm
        // Edits outside the selectable forecast months are dropped silently, with no message.
        if (targetMonth !in uiState.value.selectableForecastMonths) return
        viewModelScope.launch {
            repository.resetMonthlyClassForecastToAverage(targetMonth, className)
            // The message appears only after the repository call returns. If that call throws,
            // nothing is shown.
            showMessage("Reset $className to 3-month average")
        }
    }

    fun saveMonthlyCategoryForecast(group: CategoryForecastGroup, newTotalEur: Double) {
        val targetMonth = uiState.value.selectedForecastMonthYm
        if (targetMonth !in uiState.value.selectableForecastMonths) return
        // The split across classes is computed synchronously from the group as passed in, before
        // any repository write.
        val merged = BudgetForecastEngine.distributeCategoryTotalToClasses(group, newTotalEur)
        viewModelScope.launch {
            repository.saveMonthlyCategoryForecast(targetMonth, merged)
            showMessage("Updated ${group.category.title} forecast for ${BudgetForecastEngine.formatMonthLabel(targetMonth)}")
        }
    }

    fun addMonthlyForecastSubItem(className: String, title: String, amountEur: Double) {
        val targetMonth = uiState.value.selectedForecastMonthYm
        if (targetMonth !in uiState.value.selectableForecastMonths) return
        // Zero counts as invalid, just like negative amounts and blank titles.
        if (title.isBlank() || amountEur <= 0.0) {
            showMessage("Enter an item name and positive Euro amount")
            return
        }
        viewModelScope.launch {
            repository.addMonthlyForecastSubItem(targetMonth, className, title, amountEur)
        }
    }

    /**
     * Deletion has no selectable-month check, unlike the forecast edits above.
     */
    fun deleteMonthlyForecastSubItem(itemId: Long) {
        viewModelScope.launch {
            repository.deleteMonthlyForecastSubItem(itemId)
        }
    }

    fun saveBudget(className: String, budgetIn: Double, budgetOut: Double, isWatched: Boolean) {
        viewModelScope.launch {
            repository.saveBudget(className, budgetIn, budgetOut, isWatched)
            showMessage("Updated monthly budget for $className")
        }
    }

    fun updateTransactionClass(tx: LedgerTransaction, newClassName: String, newBankClassifier: String, learnRule: Boolean) {
        viewModelScope.launch {
            updateTransactionClassWork(learnRule, tx, this@SpendlesViewModel, newClassName, newBankClassifier)
        }
    }

    fun dismissDuplicate(suggestion: DuplicateSuggestion) {
        viewModelScope.launch {
            repository.dismissDuplicatePair(suggestion.groupId)
            showMessage("Kept both entries and hid duplicate alert")
        }
    }

    fun removeDuplicateTransaction(tx: LedgerTransaction, activity: Activity?) {
        viewModelScope.launch {
            removeDuplicateTransactionWork(tx, this@SpendlesViewModel, activity)
        }
    }

    fun setTriageTargetAccount(bankClassifier: String) {
        // update swaps the state atomically; copy keeps every other triage field.
        csvTriageState.update { it.copy(targetAccount = bankClassifier) }
    }

}
