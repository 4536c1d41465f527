package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.SpendlesRepository
import com.example.domain.BudgetForecastEngine
import com.example.domain.LedgerCategory
import com.example.domain.TimePeriodPreset
import com.example.domain.TransactionFilterKey
import com.example.domain.TransactionPeriodFilterType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpendlesViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = SpendlesRepository(application)

    val controlsState = MutableStateFlow(LocalControlsState())

    private val uiState: StateFlow<SpendlesUiState>

    /**
     * The preset is switched to CUSTOM with the dates. The ISO strings are stored as given, with
     * no parsing or order check.
     */
    fun setCustomDateRange(startIso: String, endIso: String) {
        controlsState.update {
            it.copy(
                selectedTimePeriod = TimePeriodPreset.CUSTOM,
                customStartDate = startIso,
                customEndDate = endIso
            )
        }
    }

    fun toggleDonutCategory(category: LedgerCategory?) {
        controlsState.update {
            // Tapping the selected category again clears it. Passing null always leaves no
            // selection.
            val newSelection = if (it.selectedDonutCategory == category) null else category
            it.copy(selectedDonutCategory = newSelection)
        }
    }

    // --- Unified Ledger Filter Actions ---
    fun updateFilterQuery(query: String) {
        controlsState.update {
            it.copy(filterState = it.filterState.copy(query = query))
        }
    }

    fun toggleFilterBank(bankClassifier: String) {
        controlsState.update {
            val current = it.filterState.selectedBanks
            // Set membership toggle: a present classifier is removed and an absent one added, so
            // duplicates cannot occur.
            val next = if (current.contains(bankClassifier)) current - bankClassifier else current + bankClassifier
            it.copy(filterState = it.filterState.copy(selectedBanks = next))
        }
    }

    fun setSingleFilterBank(bankClassifier: String?) {
        controlsState.update {
            // Null clears the bank filter. Otherwise it holds exactly this one bank.
            val next = if (bankClassifier == null) emptySet() else setOf(bankClassifier)
            it.copy(filterState = it.filterState.copy(selectedBanks = next))
        }
    }

    fun toggleFilterCategory(category: LedgerCategory) {
        controlsState.update {
            val current = it.filterState.selectedCategories
            val next = if (current.contains(category)) current - category else current + category
            it.copy(filterState = it.filterState.copy(selectedCategories = next))
        }
    }

    fun setSingleFilterCategory(category: LedgerCategory?) {
        controlsState.update {
            val next = if (category == null) emptySet() else setOf(category)
            it.copy(filterState = it.filterState.copy(selectedCategories = next))
        }
    }

    fun toggleFilterClass(className: String) {
        controlsState.update {
            val current = it.filterState.selectedClasses
            val next = if (current.contains(className)) current - className else current + className
            it.copy(filterState = it.filterState.copy(selectedClasses = next))
        }
    }

    fun setSingleFilterClass(className: String?) {
        controlsState.update {
            val next = if (className == null) emptySet() else setOf(className)
            it.copy(filterState = it.filterState.copy(selectedClasses = next))
        }
    }

    fun updateFilterFlow(flowType: FlowFilterType) {
        controlsState.update {
            it.copy(filterState = it.filterState.copy(selectedFlow = flowType))
        }
    }

    fun updateFilterAmountRange(minText: String, maxText: String) {
        controlsState.update {
            it.copy(filterState = it.filterState.copy(amountMinText = minText, amountMaxText = maxText))
        }
    }

    fun updateFilterPeriodType(periodType: TransactionPeriodFilterType) {
        controlsState.update {
            it.copy(filterState = it.filterState.copy(periodFilterType = periodType))
        }
    }

    /**
     * Defaults are read from controlsState.value when the call is made, outside update, so any
     * argument left out is written back as the value it had at that moment.
     */
    fun updateFilterPeriodSelection(
        periodType: TransactionPeriodFilterType,
        year: Int = controlsState.value.filterState.periodYear,
        quarter: String = controlsState.value.filterState.periodQuarter,
        monthYm: String = controlsState.value.filterState.periodMonthYm,
        startDateIso: String = controlsState.value.filterState.startDateIso,
        endDateIso: String = controlsState.value.filterState.endDateIso
    ) {
        controlsState.update {
            it.copy(
                filterState = it.filterState.copy(
                    periodFilterType = periodType,
                    periodYear = year,
                    periodQuarter = quarter,
                    periodMonthYm = monthYm,
                    startDateIso = startDateIso,
                    endDateIso = endDateIso
                )
            )
        }
    }

    fun toggleIncludeDiscontinued(include: Boolean) {
        controlsState.update {
            it.copy(filterState = it.filterState.copy(includeDiscontinued = include))
        }
    }

    fun applyFullFilterState(newFilterState: LedgerFilterState) {
        controlsState.update {
            it.copy(filterState = newFilterState)
        }
    }

    fun clearLedgerFilters() {
        controlsState.update {
            // This resets only the ledger filters to their defaults. The period preset, donut
            // selection and snackbar are kept.
            it.copy(filterState = LedgerFilterState())
        }
    }

    fun togglePinnedTransactionFilter(key: TransactionFilterKey) {
        // The new set is computed from the uiState snapshot at call time, not inside the
        // coroutine, and is saved through the repository rather than written to controlsState.
        val current = uiState.value.preferences.pinnedTransactionFilters
        val next = if (current.contains(key)) current - key else current + key
        viewModelScope.launch {
            repository.savePinnedTransactionFilters(next)
        }
    }

    fun consumeSnackbar() {
        controlsState.update { it.copy(snackbarMessage = null) }
    }

    fun showMessage(msg: String) {
        controlsState.update { it.copy(snackbarMessage = msg) }
    }

    fun selectForecastMonth(monthYm: String) {
        val editable = uiState.value.selectableForecastMonths
        // Months outside selectableForecastMonths are rejected with a message, and the selection
        // stays unchanged.
        if (monthYm !in editable) {
            showMessage("Past months cannot be edited in Forecast. View them below under Past Months.")
            return
        }
        controlsState.update { it.copy(selectedForecastMonthYm = monthYm) }
    }

    fun selectPastBudgetMonth(monthYm: String) {
        controlsState.update { it.copy(selectedPastBudgetMonthYm = monthYm) }
    }

    fun saveMonthlyClassForecast(className: String, amountEur: Double) {
        // The month is captured before the launch, so the save targets the month selected at call
        // time.
        val month = uiState.value.selectedForecastMonthYm
        // This check has no message, unlike selectForecastMonth, so a stale selection is skipped
        // silently.
        if (month !in uiState.value.selectableForecastMonths) return
        viewModelScope.launch {
            repository.saveMonthlyClassForecast(month, className, amountEur)
            // Runs only after the save returns. If the save throws, no message is shown.
            showMessage("Saved ${BudgetForecastEngine.formatMonthLabel(month)} forecast for $className")
        }
    }
}
