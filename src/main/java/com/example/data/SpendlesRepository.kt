/*
 * Puts the local database, the preferences store and the spreadsheet service behind one set of
 * suspend functions and Flow streams. Reads are Flows that turn each DAO row list into domain
 * objects. Sheet calls pass straight through to the service. The two sync paths then replace the
 * whole local transaction table with the rows fetched from the sheet. Committing and deleting
 * transactions check the stored live-mode preference. Live rows are written to or removed from the
 * sheet and then pulled again, while other rows change only the database. ensureSeeded fills empty
 * tables with sample data.
 */
package com.example.data

import com.example.domain.BudgetTarget
import com.example.domain.DriveSpreadsheetItem
import com.example.domain.ForesightPlannedExpense
import com.example.domain.GoalSortOrder
import com.example.domain.LedgerTransaction
import com.example.domain.MonthlyBudgetRecord
import com.example.domain.MonthlyBudgetSubItem
import com.example.domain.SavingsGoal
import com.example.domain.SheetColumnMapping
import com.example.domain.SheetColumnMatchResult
import com.example.domain.SheetTabInfo
import com.example.domain.TransactionFilterKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The service is exposed publicly, so callers can reach it directly as well as through the
 * pass-through methods here.
 */
class SpendlesRepository(
    private val db: SpendlesDatabase,
    private val prefsRepo: PreferencesRepository,
    val sheetService: TransactionsSheetService
) {
    fun getOAuthConfig() = sheetService.getOAuthConfig()

    /**
     * Each table is checked and seeded on its own, so emptying one table and calling this again
     * refills only that table.
     */
    suspend fun ensureSeeded() {
        // Seed budgets if empty
        if (db.budgetDao().count() == 0) {
            db.budgetDao().insertAll(SandboxSeeder.defaultBudgets())
        }
        // Seed transactions if empty
        if (db.transactionDao().count() == 0) {
            db.transactionDao().insertAll(SandboxSeeder.sampleTransactions())
        }
        // Seed foresight planned items if empty
        if (db.foresightDao().count() == 0) {
            db.foresightDao().insertAll(SandboxSeeder.defaultForesightItems())
        }
        // Seed past monthly budgets if empty
        if (db.monthlyBudgetDao().count() == 0) {
            db.monthlyBudgetDao().insertAll(SandboxSeeder.defaultPastMonthlyBudgets())
        }
        // Seed savings goals only once, and only when no goals exist yet.
        val prefs = prefsRepo.preferences.first()
        // Goals are gated by a preference flag as well as the row count, so deleting every goal
        // later does not bring the sample goals back. The flag is set even when goals already
        // existed and nothing was inserted.
        if (!prefs.hasSeededGoals) {
            if (db.savingsGoalDao().count() == 0) {
                db.savingsGoalDao().insertAll(SandboxSeeder.defaultSavingsGoals())
            }
            prefsRepo.markGoalsSeeded()
        }
    }

    // Streams
    val preferences: Flow<SpendlesPreferences> = prefsRepo.preferences

    val transactions: Flow<List<LedgerTransaction>> = db.transactionDao().observeAll().map { list ->
        list.map { it.toDomain() }
    }

    val budgets: Flow<List<BudgetTarget>> = db.budgetDao().observeAll().map { list ->
        list.map { it.toDomain() }
    }

    /**
     * associate keeps the last entry for a repeated merchantPattern, so the rule that comes later
     * in the list wins.
     */
    val triageRules: Flow<Map<String, String>> = db.triageRuleDao().observeAll().map { rules ->
        rules.associate { it.merchantPattern to it.className }
    }

    val foresightExpenses: Flow<List<ForesightPlannedExpense>> = db.foresightDao().observeAll().map { list ->
        list.map { it.toDomain() }
    }

    /**
     * Converting to a Set collapses repeated keys and makes membership checks by pair key direct.
     */
    val dismissedDuplicates: Flow<Set<String>> = db.dismissedDuplicateDao().observeAllKeys().map { it.toSet() }

    val monthlyBudgets: Flow<List<MonthlyBudgetRecord>> = db.monthlyBudgetDao().observeAll().map { list ->
        list.map { it.toDomain() }
    }

    val monthlyBudgetItems: Flow<List<MonthlyBudgetSubItem>> = db.monthlyBudgetItemDao().observeAll().map { list ->
        list.map { it.toDomain() }
    }

    val savingsGoals: Flow<List<SavingsGoal>> = db.savingsGoalDao().observeAll().map { list ->
        list.map { it.toDomain() }
    }

    // Google Auth => Drive Discovery & Sheet Sync
    suspend fun saveSignedInUser(email: String, displayName: String) {
        prefsRepo.saveSignedInUser(email, displayName)
    }

    /**
     * Signs out of the service before clearing the stored user, so if signing out throws, the
     * saved email and name stay in place.
     */
    suspend fun clearSignedInUser() {
        sheetService.signOutGoogle()
        prefsRepo.clearSignedInUser()
    }

    suspend fun fetchDriveProfileUser(accessToken: String): AuthenticatedGoogleUser? {
        return sheetService.fetchDriveProfileUser(accessToken)
    }

    suspend fun listDriveSpreadsheets(accessToken: String): Result<List<DriveSpreadsheetItem>> {
        return sheetService.listUserSpreadsheets(accessToken)
    }

    suspend fun fetchSpreadsheetTabs(spreadsheetUrlOrId: String, accessToken: String?): Result<Pair<String, List<SheetTabInfo>>> {
        return sheetService.fetchSpreadsheetTabs(spreadsheetUrlOrId, accessToken)
    }

    suspend fun inspectTabColumns(
        spreadsheetId: String,
        tabName: String,
        fallbackMapping: SheetColumnMapping,
        headerRowOverride: Int? = null,
        accessToken: String?
    ): Result<SheetColumnMatchResult> {
        return sheetService.inspectTabColumns(spreadsheetId, tabName, fallbackMapping, headerRowOverride, accessToken)
    }

    /**
     * Result.fold is inline, which is what allows the suspending preference and database calls
     * inside its lambdas. Unlike syncFromGoogleSheet, this path stores the spreadsheet id, title,
     * resolved tab name and mapping, and does not record a last-sync time.
     */
    suspend fun connectAndSyncGoogleSheet(
        accessToken: String?,
        rawUrlOrId: String,
        tabName: String,
        mapping: SheetColumnMapping
    ): Result<FetchedSheetPayload> {
        return sheetService.fetchTransactionsSheet(rawUrlOrId, tabName, mapping, accessToken).fold(
            onSuccess = { payload ->
                // Persist connect prefs
                prefsRepo.saveSpreadsheetConnection(payload.spreadsheetId, payload.spreadsheetTitle, payload.resolvedTabName)
                prefsRepo.saveColumnMapping(mapping)

                // Sync results to local Room
                replaceLocalTransactionsWithSheetRows(payload.transactions)
                Result.success(payload)
            },
            onFailure = { err ->
                Result.failure(err)
            }
        )
    }

    /**
     * Returns the number of rows fetched from the sheet. The last-sync time is only updated once
     * the local table has been replaced.
     */
    suspend fun syncFromGoogleSheet(
        accessToken: String?,
        spreadsheetId: String,
        tabName: String,
        mapping: SheetColumnMapping
    ): Result<Int> {
        return sheetService.fetchTransactionsSheet(spreadsheetId, tabName, mapping, accessToken).fold(
            onSuccess = { payload ->
                replaceLocalTransactionsWithSheetRows(payload.transactions)
                prefsRepo.updateLastSync()
                Result.success(payload.transactions.size)
            },
            onFailure = { err ->
                Result.failure(err)
            }
        )
    }

    /**
     * Deletes every local transaction, including ones added in sandbox mode, before inserting the
     * sheet rows. The table therefore mirrors the sheet exactly after a successful fetch.
     */
    private suspend fun replaceLocalTransactionsWithSheetRows(rows: List<LedgerTransaction>) {
        db.transactionDao().deleteAll()
        // Every entity gets id 0 and isLiveSheetRow = true, and its sheetRowIndex is carried over.
        // deleteTransaction needs both of those to take the remote path.
        val entities = rows.map {
            TransactionEntity(
                id = 0,
                sheetRowIndex = it.sheetRowIndex,
                dateIso = it.dateIso,
                bankClassifier = it.bankClassifier,
                className = it.className,
                details = it.details,
                credit = it.credit,
                debit = it.debit,
                balance = it.balance,
                isLiveSheetRow = true
            )
        }
        db.transactionDao().insertAll(entities)
    }

    // CRUD for Budgets
    suspend fun saveBudget(className: String, budgetIn: Double, budgetOut: Double, isWatched: Boolean) {
        db.budgetDao().upsert(BudgetEntity(className, budgetIn, budgetOut, isWatched))
    }

    // CRUD for Transactions
    suspend fun commitTriagedTransactions(rows: List<LedgerTransaction>, accessToken: String?): Result<Int> {
        if (rows.isEmpty()) return Result.success(0)
        val currentPrefs = prefsRepo.preferences.first()

        // Live mode needs both the flag and a non-blank spreadsheet id. With the flag on but no
        // id, rows fall through to the local branch.
        if (currentPrefs.isLiveMode && currentPrefs.spreadsheetId.isNotBlank()) {
            // Live sync: commit to the actual Google Sheet!
            if (accessToken.isNullOrBlank()) {
                return Result.failure(IllegalStateException("Sign in & authorize Google Sheets write access before committing live rows."))
            }
            return sheetService.writeNewTransactions(
                accessToken = accessToken,
                spreadsheetId = currentPrefs.spreadsheetId,
                tabName = currentPrefs.sheetTabName,
                mapping = currentPrefs.columnMapping,
                rows = rows
            ).fold(
                onSuccess = { c ->
                    // Trigger a pull sync
                    syncFromGoogleSheet(accessToken, currentPrefs.spreadsheetId, currentPrefs.sheetTabName, currentPrefs.columnMapping)
                    Result.success(c)
                },
                onFailure = { Result.failure(it) }
            )
        } else {
            // Sandbox mode: update local Room
            val localEntities = rows.map { row ->
                TransactionEntity(
                    id = 0,
                    sheetRowIndex = null,
                    dateIso = row.dateIso,
                    bankClassifier = row.bankClassifier,
                    className = row.className,
                    details = row.details,
                    credit = row.credit,
                    debit = row.debit,
                    balance = row.balance,
                    isLiveSheetRow = false
                )
            }
            db.transactionDao().insertAll(localEntities)
            return Result.success(rows.size)
        }
    }

    /**
     * The classification is always updated. A rule is only stored when a non-blank pattern is
     * given.
     */
    suspend fun updateTransactionClassification(
        id: Long,
        className: String,
        bankClassifier: String,
        learnRulePattern: String?
    ) {
        // Update transaction record
        db.transactionDao().updateClassification(id, className, bankClassifier)

        // Optional: Learn rule!
        if (!learnRulePattern.isNullOrBlank()) {
            // The pattern is trimmed and lowercased, so "  Cafe " and "cafe" upsert the same rule,
            // and the later className replaces the earlier one.
            db.triageRuleDao().upsert(TriageRuleEntity(learnRulePattern.trim().lowercase(), className))
        }
    }

    /**
     * Uses the same normalization as updateTransactionClassification. A blank pattern is silently
     * ignored, and className is stored as given.
     */
    suspend fun learnMerchantRule(pattern: String, className: String) {
        if (pattern.isNotBlank()) {
            db.triageRuleDao().upsert(TriageRuleEntity(pattern.trim().lowercase(), className))
        }
    }

    suspend fun addForesightExpense(title: String, className: String, targetMonthYm: String, amount: Double, isRecurring: Boolean) {
        // Only the title is trimmed. The month string and amount are stored unchecked.
        db.foresightDao().insert(
            ForesightExpenseEntity(
                title = title.trim(),
                className = className,
                targetMonthYm = targetMonthYm,
                amount = amount,
                isRecurringMonthly = isRecurring
            )
        )
    }

    suspend fun deleteForesightExpense(id: Long) {
        db.foresightDao().deleteById(id)
    }

    suspend fun dismissDuplicatePair(pairKey: String) {
        db.dismissedDuplicateDao().dismiss(DismissedDuplicateEntity(pairKey))
    }

    /**
     * The sheet row is deleted only when all four conditions hold: live mode, a live row, a known
     * row index, and a non-blank token.
     */
    suspend fun deleteTransaction(tx: LedgerTransaction, accessToken: String?): Result<Unit> {
        val currentPrefs = prefsRepo.preferences.first()
        // Because of the &&, a live row without a token falls to the local delete. A later sync
        // re-inserts it from the sheet, since syncing replaces the whole table.
        if (currentPrefs.isLiveMode && tx.isLiveSheetRow && tx.sheetRowIndex != null && !accessToken.isNullOrBlank()) {
            val delRes = sheetService.deleteTransactionRow(
                accessToken = accessToken,
                spreadsheetId = currentPrefs.spreadsheetId,
                tabName = currentPrefs.sheetTabName,
                rowNumber1Based = tx.sheetRowIndex
            )
            // The fold value is unused. Each branch leaves the function through a non-local
            // return, which the inline fold allows.
            delRes.fold(
                onSuccess = {
                    // re-sync after the sheet row was removed
                    syncFromGoogleSheet(accessToken, currentPrefs.spreadsheetId, currentPrefs.sheetTabName, currentPrefs.columnMapping).fold(
                        onSuccess = { _ -> return Result.success(Unit) },
                        onFailure = { return Result.failure(it) }
                    )
                },
                onFailure = { return Result.failure(it) }
            )
        } else {
            // Local delete
            db.transactionDao().deleteById(tx.id)
            return Result.success(Unit)
        }
    }

    // Mapping prefs
    suspend fun saveColumnMapping(mapping: SheetColumnMapping) {
        prefsRepo.saveColumnMapping(mapping)
    }

    suspend fun saveForesightAssumptions(income: Double, expenses: Double, safetyBuffer: Double) {
        prefsRepo.saveForesightAssumptions(income, expenses, safetyBuffer)
    }

    /**
     * Live mode is switched off first, then the transaction table is reset to the sample rows. The
     * stored spreadsheet connection and mapping are left untouched.
     */
    suspend fun switchToSandboxMode() {
        prefsRepo.setLiveMode(false)
        db.transactionDao().deleteAll()
        db.transactionDao().insertAll(SandboxSeeder.sampleTransactions())
    }

    suspend fun saveOtaSettings(otaSourceUrl: String, autoCheckOnLaunch: Boolean, liveWebDomainUrl: String) {
        prefsRepo.saveOtaSettings(otaSourceUrl, autoCheckOnLaunch, liveWebDomainUrl)
    }

    suspend fun recordOtaCheckTimestamp() {
        prefsRepo.recordOtaCheckTimestamp()
    }

    suspend fun savePinnedTransactionFilters(pinned: Set<TransactionFilterKey>) {
        prefsRepo.savePinnedTransactionFilters(pinned)
    }

    // Monthly Forecast Budgetizer Persistence
    suspend fun saveMonthlyClassForecast(monthYm: String, className: String, amountEur: Double) {
        // Any sub-items for this class and month are cleared first, so the manual total replaces
        // itemised amounts instead of sitting alongside them.
        db.monthlyBudgetItemDao().deleteForClassMonth(monthYm, className)
        db.monthlyBudgetDao().upsert(
            MonthlyBudgetEntity(
                monthYm = monthYm,
                className = className,
                amountEur = amountEur.coerceAtLeast(0.0),
                isManualOverride = true
            )
        )
    }

    /**
     * Removes both the sub-items and the monthly record, so no stored forecast is left for that
     * class and month.
     */
    suspend fun resetMonthlyClassForecastToAverage(monthYm: String, className: String) {
        db.monthlyBudgetItemDao().deleteForClassMonth(monthYm, className)
        db.monthlyBudgetDao().deleteForClassMonth(monthYm, className)
    }

    /**
     * Applies the same steps as saveMonthlyClassForecast to each map entry. An empty map writes
     * nothing. Entries are written one at a time, so a failure partway leaves the earlier entries
     * saved.
     */
    suspend fun saveMonthlyCategoryForecast(monthYm: String, distributedClasses: Map<String, Double>) {
        distributedClasses.forEach { (cls, amount) ->
            db.monthlyBudgetItemDao().deleteForClassMonth(monthYm, cls)
            db.monthlyBudgetDao().upsert(
                MonthlyBudgetEntity(
                    monthYm = monthYm,
                    className = cls,
                    amountEur = amount.coerceAtLeast(0.0),
                    isManualOverride = true
                )
            )
        }
    }

    suspend fun addMonthlyForecastSubItem(monthYm: String, className: String, title: String, amountEur: Double) {
        // A blank title or a negative amount skips the insert without error. Zero is accepted, and
        // the amount is not clamped.
        if (title.isNotBlank() && !(amountEur < 0.0)) {
            db.monthlyBudgetItemDao().insert(
                MonthlyBudgetItemEntity(
                    monthYm = monthYm,
                    className = className,
                    title = title.trim(),
                    amountEur = amountEur
                )
            )
        }
    }

    suspend fun deleteMonthlyForecastSubItem(itemId: Long) {
        db.monthlyBudgetItemDao().deleteById(itemId)
    }

    // ===== Savings Goals CRUD =====

    suspend fun upsertSavingsGoal(goal: SavingsGoal) {
        // Normalizes before saving. The target is at least 1.0 (0.0 becomes 1.0), and allocated
        // and spent amounts are at least 0.0.
        val entity = SavingsGoalEntity(
            id = goal.id,
            title = goal.title.trim(),
            targetAmountEur = goal.targetAmountEur.coerceAtLeast(1.0),
            allocatedAmountEur = goal.allocatedAmountEur.coerceAtLeast(0.0),
            linkedAccountClassifier = goal.linkedAccountClassifier.trim(),
            productLinksJoined = goal.productLinks.map { it.trim() }.filter { it.isNotBlank() }
                .joinToString("\n"),
            customImageUri = goal.customImageUri.trim(),
            targetDateYm = goal.targetDateYm.trim(),
            notes = goal.notes.trim(),
            isCompleted = goal.isCompleted,
            completedEpochMs = goal.completedEpochMs,
            spentAmountEur = goal.spentAmountEur.coerceAtLeast(0.0),
            createdEpochMs = if (goal.createdEpochMs > 0) goal.createdEpochMs else System.currentTimeMillis()
        )
        // An id of 0 marks a new goal to insert. Any other id is passed to update.
        if (goal.id == 0L) db.savingsGoalDao().insert(entity) else db.savingsGoalDao().update(entity)
    }

    suspend fun updateSavingsGoalAllocation(goalId: Long, allocatedAmountEur: Double) {
        db.savingsGoalDao().updateAllocation(goalId, allocatedAmountEur.coerceAtLeast(0.0))
    }

    /**
     * Each entry is clamped at 0.0 and written separately, with no check that the goal ids exist.
     */
    suspend fun applyBatchGoalAllocations(allocations: Map<Long, Double>) {
        allocations.forEach { (goalId, amount) ->
            db.savingsGoalDao().updateAllocation(goalId, amount.coerceAtLeast(0.0))
        }
    }

    suspend fun deleteSavingsGoal(goalId: Long) {
        db.savingsGoalDao().deleteById(goalId)
    }

    /**
     * An unknown id returns without changes. Completion sets the allocation to 0.0, stamps the
     * current time and stores the clamped spent amount.
     */
    suspend fun markSavingsGoalCompleted(goalId: Long, spentAmountEur: Double) {
        val existing = db.savingsGoalDao().getById(goalId) ?: return
        val nowMs = System.currentTimeMillis()
        db.savingsGoalDao().update(
            existing.copy(
                allocatedAmountEur = 0.0,
                isCompleted = true,
                completedEpochMs = nowMs,
                spentAmountEur = spentAmountEur.coerceAtLeast(0.0)
            )
        )
    }

    suspend fun deleteBudget(className: String) {
        db.budgetDao().deleteByClassName(className)
    }

    /**
     * Rollover is kept in preferences, not in the budget table, so deleteBudget leaves any
     * rollover setting for that class in place.
     */
    suspend fun toggleBudgetRollover(className: String) {
        prefsRepo.toggleBudgetRollover(className)
    }

    /**
     * The DAO's insert replaces the row with the same id, so this rewrites an existing planned
     * expense in place.
     */
    suspend fun updateForesightExpense(expense: ForesightPlannedExpense) {
        db.foresightDao().insert(
            ForesightExpenseEntity(
                id = expense.id,
                title = expense.title,
                className = expense.className,
                targetMonthYm = expense.targetMonthYm,
                amount = expense.amount,
                isRecurringMonthly = expense.isRecurringMonthly
            )
        )
    }

    /**
     * Opens a completed or archived goal again. Its allocation stays at the 0.0 that completion
     * left, so the goal starts taking from the pool afresh. An unknown id is a no-op.
     */
    suspend fun reopenSavingsGoal(goalId: Long) {
        val existing = db.savingsGoalDao().getById(goalId) ?: return
        db.savingsGoalDao().update(existing.copy(isCompleted = false, completedEpochMs = null))
    }

    suspend fun dismissGoalSuggestion(goalId: Long) {
        prefsRepo.dismissGoalSuggestion(goalId)
    }

    suspend fun saveGoalSortOrder(order: GoalSortOrder) {
        prefsRepo.saveGoalSortOrder(order)
    }
}
