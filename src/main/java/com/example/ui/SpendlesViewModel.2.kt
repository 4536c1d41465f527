package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.data.SpendlesPreferences
import com.example.data.SpendlesRepository
import com.example.domain.AccountBalanceSummary
import com.example.domain.BudgetWatchAlert
import com.example.domain.CategorySpendSlice
import com.example.domain.LedgerCategory
import com.example.domain.LedgerTaxonomy
import com.example.domain.LedgerTransaction
import com.example.domain.MonthlyBudgetRecord
import com.example.domain.MonthlyBudgetSubItem
import com.example.domain.SavingsGoal
import com.example.domain.SyncBannerState
import com.example.domain.TimePeriodPreset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SpendlesViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SpendlesRepository(application)

    private fun buildUiState(
        coreData: CoreDataBundle,
        monthlyBudgets: List<MonthlyBudgetRecord>,
        monthlyBudgetItems: List<MonthlyBudgetSubItem>,
        savingsGoals: List<SavingsGoal>,
        prefs: SpendlesPreferences,
        controlsState: LocalControlsState,
        triageState: CsvTriageUiState,
        manualDrafts: List<ManualTransactionDraft>,
        isSavingManual: Boolean
    ): SpendlesUiState {
        val controls = controlsState
        // Rows with a null accountSpec are kept. Only rows explicitly marked discontinued are
        // excluded, and only when picking the live month.
        val allNonDiscontinuedTransactions = coreData.transactions.filter { it.accountSpec?.isDiscontinued != true }
        // The live month is the "yyyy-MM" prefix of the newest non-discontinued transaction. ISO
        // dates sort correctly as plain strings, so the string max is the latest month (e.g.
        // "2026-10-15" gives "2026-10"). With no such transactions, a fixed month is used.
        val defaultLiveMonthYm = allNonDiscontinuedTransactions.maxOfOrNull { it.dateIso.take(7) } ?: "2026-11"
        val currentYearLive = defaultLiveMonthYm.take(4)
        val txs = filterByPeriod(
            coreData.transactions,
            controls.selectedPeriod,
            defaultLiveMonthYm,
            controls.customStartIso,
            controls.customEndIso
        )

        // Discrepancy reconciliation outputs
        val mismatches = com.example.domain.ReconciliationEngine.findBalanceMismatches(coreData.transactions)
        val duplicates = com.example.domain.DuplicateDetector.findDuplicates(coreData.transactions, coreData.dismissedDuplicates)

        // Map account summaries
        val accountSummaries = LedgerTaxonomy.accounts.map { account ->
            val accTxs = coreData.transactions.filter { LedgerTaxonomy.resolveAccount(it.bankClassifier)?.bankClassifier ?: it.bankClassifier == account.bankClassifier }
            
            // Latest balance from the newest transaction, otherwise the running sum of the account's transactions
            val latestTx = accTxs.maxWithOrNull(compareBy<LedgerTransaction> { it.dateIso }.thenBy { it.rowIndex })
            val latestLedgerBalance = latestTx?.balance
                ?: accTxs.sumOf { it.credit - it.debit }
                
            // Income and expenses use only the selected period's transactions. Balance and
            // transactionCount use every transaction on the account. The elvis binds before ==, so
            // an unresolved classifier is compared as it stands.
            val accIncome = txs.filter { LedgerTaxonomy.resolveAccount(it.bankClassifier)?.bankClassifier ?: it.bankClassifier == account.bankClassifier }.sumOf { it.credit }
            val accExpenses = txs.filter { LedgerTaxonomy.resolveAccount(it.bankClassifier)?.bankClassifier ?: it.bankClassifier == account.bankClassifier }.sumOf { it.debit }
            val accMismatch = mismatches.filter { it.account.bankClassifier == account.bankClassifier }

            AccountBalanceSummary(
                account = account,
                latestBalance = latestLedgerBalance,
                totalIncome = accIncome,
                totalExpenses = accExpenses,
                transactionCount = accTxs.size,
                mismatchCount = accMismatch.size,
                balanceError = accMismatch.firstOrNull()?.delta
            )
        }

        // Net worth total across all active accounts
        val totalHouseholdBalance = accountSummaries.filter { !it.account.isDiscontinued }.sumOf { it.latestBalance }
        
        // Savings deposits (transactions in the "Savings" class from Dec 2026 on, added to a fixed baseline)
        val savingsTxs = coreData.transactions.filter { it.className.equals("Savings", ignoreCase = true) && it.dateIso >= "2026-12" }
        // Savings count debit minus credit, so money moved out of the ledger into savings raises
        // the total. In the string comparison "2026-12-05" >= "2026-12", because a prefix sorts
        // before any longer string that starts with it.
        val totalSavingsBalance = 8856.1 + savingsTxs.sumOf { it.debit - it.credit }

        // Income vs Expense for view range
        val periodIncomeRaw = txs.filter { it.credit > 0 && (it.category == LedgerCategory.PAYMENT || it.className == "Salary") }.sumOf { it.credit }
        // When the period has no PAYMENT or Salary credits, every credit outside the ACCOUNT
        // category counts as income instead.
        val periodIncome = if (periodIncomeRaw > 0) periodIncomeRaw else txs.filter { it.category != LedgerCategory.ACCOUNT }.sumOf { it.credit }
        // Rows with a null category or a non-expense category never count as expenses.
        val periodExpenses = txs.filter { it.debit > 0 && it.category?.isExpenseCategory == true }.sumOf { it.debit }
        val monthlyExcludedTotal = 0.0

        // Category slices list
        val categorySlices = LedgerCategory.entries
            .filter { it.isExpenseCategory }
            .mapNotNull { cat ->
                val catTxs = txs.filter { it.category == cat && it.debit > 0 }
                val amount = catTxs.sumOf { it.debit }
                val catAllTxs = txs.filter { it.category == cat }
                val catIncome = catAllTxs.sumOf { it.credit }
                val catBudgets = coreData.budgets.filter { it.category == cat }
                val budgetLimit = catBudgets.sumOf { it.budgetOut }

                // A category is dropped unless it has spending or a budget in the period.
                if (amount > 0 || budgetLimit > 0) {
                    // The share is a percentage out of 100 (150 of 600 gives 25.0). It is 0 when
                    // the period has no expenses, which avoids dividing by zero.
                    val pct = if (periodExpenses > 0) (amount / periodExpenses * 100.0).toFloat() else 0f
                    CategorySpendSlice(
                        category = cat,
                        amount = amount,
                        income = catIncome,
                        assignedBudget = budgetLimit,
                        percentage = pct
                    )
                } else null
            }
            .sortedBy { -it.amount }

        // Budget triggers (checking watch alerts crossing percentage alerts)
        // Budgets are checked against the selected month, or against the latest ledger month for other periods
        val evalScopeTransactions = if (controls.selectedPeriod == TimePeriodPreset.THIS_MONTH) {
            // THIS_MONTH already limits txs to the month. Other periods are checked against the
            // latest live month.
            txs
        } else {
            coreData.transactions.filter { it.dateIso.startsWith(defaultLiveMonthYm) }
        }

        // Triggered alerts sort first, then the highest ratio comes first within each group.
        val budgetAlerts = coreData.budgets.map { target ->
            val spent = evalScopeTransactions.filter { it.className.equals(target.className, ignoreCase = true) }
                .sumOf { it.debit }
            // pctUsed is a ratio, not a percentage (90 spent of 120 gives 0.75). A zero budget
            // with any spend is pinned to 1.25 so it always clears the 0.75 cut below.
            val pctUsed = if (target.budgetOut > 0) (spent / target.budgetOut).toFloat() else if (spent > 0) 1.25f else 0f
            
            // A zero-limit budget counts as triggered only when it is watched. Unwatched zero
            // budgets can show up in the list but never trigger.
            val triggered = (target.budgetOut > 0 && spent > target.budgetOut) || (target.budgetOut == 0.0 && spent > 0 && target.isWatched)
            
            // A budget is listed once it reaches 75% of its limit, or at any level if the user
            // watches it.
            if (pctUsed >= 0.75f || target.isWatched) {
                BudgetWatchAlert(
                    className = target.className,
                    category = target.category,
                    spent = spent,
                    threshold = target.budgetOut,
                    percentageUsed = pctUsed,
                    isTriggered = triggered,
                    isUserSetAlert = target.isWatched
                )
            } else null
        }.filterNotNull().sortedWith(compareBy<BudgetWatchAlert> { !it.isTriggered }
            .thenBy { -it.percentageUsed })

        // Trend chart
        val trendPoints = buildTrendPoints(txs, controls.selectedPeriod)

        // Searchable/Filtered list
        val filteredList = applyLedgerFilter(coreData.transactions, controls.filterState)

        // Insights
        val insights = com.example.domain.StatisticalInsightsEngine.generateInsights(
            coreData.transactions,
            coreData.budgets,
            mismatches,
            duplicates,
            defaultLiveMonthYm
        )

        // Foresight (including planned expenses)
        val foresightProjections = com.example.domain.ForesightEngine.project12Months(
            totalHouseholdBalance,
            prefs.foresightIncomeOverride,
            prefs.foresightBaselineExpensesOverride,
            coreData.foresight,
            prefs.safetyBufferEur
        )

        // Compute safe inputs for monthly forecast
        val currentSystemYm = com.example.domain.BudgetForecastEngine.currentYearMonth()
        val availableForecastMonths = com.example.domain.BudgetForecastEngine.generateSelectableFutureMonths(currentSystemYm, 12)
        // A stale or unset selection falls back to the earliest generated month. first() throws if
        // the generated list is empty.
        val safeSelectedForecastMonthYm = if (controls.selectedForecastMonthYm in availableForecastMonths) controls.selectedForecastMonthYm else availableForecastMonths.first()
        
        // Forecast groups calculation
        val forecastGroups = com.example.domain.BudgetForecastEngine.buildForecastGroups(
            selectedForecastMonthYm = safeSelectedForecastMonthYm,
            allTransactions = coreData.transactions,
            monthlyBudgets = monthlyBudgets,
            monthlyBudgetItems = monthlyBudgetItems
        )

        // Compute safe inputs for past budget monthly comparison
        val availablePastMonths = com.example.domain.BudgetForecastEngine.availablePastMonths(
            currentSystemYm,
            coreData.transactions,
            monthlyBudgets,
            monthlyBudgetItems
        )
        // A selection no longer in the list is replaced by the first available month. The result
        // is "" when there is none, and the blank check below then skips the comparison.
        val safeSelectedPastBudgetMonthYm = controls.selectedPastBudgetMonthYm?.let { if (it in availablePastMonths) it else null } ?: availablePastMonths.firstOrNull() ?: ""

        // Past category comparisons
        val pastCategoryComparisons = if (safeSelectedPastBudgetMonthYm.isNotBlank()) {
            com.example.domain.BudgetForecastEngine.buildPastMonthComparison(
                pastMonthYm = safeSelectedPastBudgetMonthYm,
                allTransactions = coreData.transactions,
                monthlyBudgets = monthlyBudgets,
                monthlyBudgetItems = monthlyBudgetItems,
                legacyBudgets = coreData.budgets
            )
        } else {
            emptyList()
        }

        // Sync Status
        val syncStatusBanner = controls.syncOverride ?: if (prefs.isLiveMode && prefs.spreadsheetId.isNotBlank()) {
            // A zero timestamp means no sync has happened yet, so "Ready" is shown in place of a
            // time.
            val formattedTime = if (prefs.lastSyncEpochMs > 0L) {
                SimpleDateFormat("dd MMM \u00b7 HH:mm", Locale.getDefault()).format(Date(prefs.lastSyncEpochMs))
            } else {
                "Ready"
            }
            SyncBannerState.ConnectedReady(
                prefs.spreadsheetTitle.ifBlank { "Google Sheet" },
                formattedTime,
                coreData.transactions.size
            )
        } else {
            SyncBannerState.SandboxDemo
        }

        // Savings & Goals Engine Evaluation
        val evaluated = com.example.domain.GoalsEngine.evaluateGoals(
            goals = savingsGoals,
            transactions = coreData.transactions,
            accounts = accountSummaries,
            foresightProjections = foresightProjections,
            safetyBufferEur = prefs.safetyBufferEur,
            isLiveMode = prefs.isLiveMode,
            customTotalPool = controls.goalPoolBasis
        )
        // The pair holds the overview first and the evaluated goals second.
        val savingsOverview = evaluated.first
        val evalGoalsList = evaluated.second

        // Recent transactions fall back to the first three of the whole ledger when the period is
        // empty. In THIS_MONTH with budgets set, zero expenses are replaced by
        // monthlyExcludedTotal.
        return SpendlesUiState(
            isLoaded = true,
            preferences = prefs,
            oauthConfig = repository.oAuthConfig,
            syncStatusBanner = syncStatusBanner,
            selectedPeriodPreset = controls.selectedPeriod,
            customStartDateIso = controls.customStartIso,
            customEndDateIso = controls.customEndIso,
            selectedDonutCategory = controls.selectedDonutCategory,
            totalHouseholdBalance = totalHouseholdBalance,
            totalSavingsBalance = totalSavingsBalance,
            periodIncome = periodIncome,
            periodExpenses = if (periodExpenses == 0.0 && coreData.budgets.sumOf { it.budgetOut } > 0.0 && controls.selectedPeriod == TimePeriodPreset.THIS_MONTH) monthlyExcludedTotal else periodExpenses,
            accountsSummaries = accountSummaries,
            categorySlices = categorySlices,
            activeBudgetAlerts = budgetAlerts,
            trendPoints = trendPoints,
            recentTransactions = if (txs.isEmpty()) coreData.transactions.take(3) else txs.take(3),
            allParsedTransactions = coreData.transactions,
            filteredTransactions = filteredList,
            ledgerFilter = controls.filterState,
            activeBudgets = coreData.budgets,
            balanceMismatches = mismatches,
            possibleDuplicates = duplicates,
            csvTriage = triageState,
            manualDrafts = manualDrafts,
            isSaveTransactionSheetVisible = isSavingManual,
            insights = insights,
            foresightProjections = foresightProjections,
            foresightExpenses = coreData.foresight,
            availableForecastMonths = availableForecastMonths,
            selectedForecastMonthYm = safeSelectedForecastMonthYm,
            activeForecastGroups = forecastGroups,
            availablePastMonths = availablePastMonths,
            selectedPastBudgetMonthYm = safeSelectedPastBudgetMonthYm,
            pastCategoryComparisons = pastCategoryComparisons,
            savingsOverview = savingsOverview,
            evaluatedGoals = evalGoalsList,
            activeSnackbarMessage = controls.snackbarMessage
        )
    }

}
