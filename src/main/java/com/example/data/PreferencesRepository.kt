/*
 * Stores the app's settings in a Preferences DataStore and publishes them as one Flow of
 * SpendlesPreferences, filling in a default for every key that is absent. Each writer is a suspend
 * function that runs a single DataStore edit, so the keys it touches change together. Collectors
 * of preferences receive a fresh snapshot after each edit. The Keys object is the schema shared by
 * the reader and the writers. Several writers normalise input, such as uppercase column letters, a
 * header row of at least 1 and a blank tab name becoming "Transactions", so their fallbacks must
 * stay in step with the reader's defaults.
 */
package com.example.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.domain.GoalSortOrder
import com.example.domain.SheetColumnMapping
import com.example.domain.TransactionFilterKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// One DataStore per process for the app's preferences file (the delegate keeps it a singleton).
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "spendles_preferences")

/**
 * Uses the Context only to reach the process-wide dataStore, so separate instances read and write
 * the same store.
 */
class PreferencesRepository(private val context: Context) {

    // The string passed to each key is its stored name. Renaming one leaves the old value
    // unreadable, and the reader then returns that field's default.
    private object Keys {
        val SPREADSHEET_ID = stringPreferencesKey("spreadsheet_id")
        val SPREADSHEET_TITLE = stringPreferencesKey("spreadsheet_title")
        val SHEET_TAB_NAME = stringPreferencesKey("sheet_tab_name")
        val IS_LIVE_MODE = booleanPreferencesKey("is_live_mode")
        val LAST_SYNC_EPOCH = longPreferencesKey("last_sync_epoch")
        val SIGNED_IN_EMAIL = stringPreferencesKey("signed_in_email")
        val SIGNED_IN_NAME = stringPreferencesKey("signed_in_name")
        val SAFETY_BUFFER = doublePreferencesKey("safety_buffer_eur")
        val FORESIGHT_INCOME = doublePreferencesKey("foresight_income")
        val FORESIGHT_EXPENSES = doublePreferencesKey("foresight_expenses")

        // Mapping Keys
        val COL_DATE = stringPreferencesKey("col_date")
        val COL_CATEGORY_FORMULA = stringPreferencesKey("col_category_formula")
        val COL_BANK = stringPreferencesKey("col_bank")
        val COL_CLASS = stringPreferencesKey("col_class")
        val COL_DETAILS = stringPreferencesKey("col_details")
        val COL_CREDIT = stringPreferencesKey("col_credit")
        val COL_DEBIT = stringPreferencesKey("col_debit")
        val COL_BALANCE = stringPreferencesKey("col_balance")
        /**
         * saveColumnMapping never stores a value below 1 here.
         */
        val HEADER_ROW = intPreferencesKey("header_row_num")


        // OTA Update keys
        val OTA_SOURCE_URL = stringPreferencesKey("ota_source_url")
        val AUTO_CHECK_OTA = booleanPreferencesKey("auto_check_ota")
        val LAST_OTA_CHECK_EPOCH = longPreferencesKey("last_ota_check_epoch")

        // Live web domain URL; blank on fresh installs (no default)
        val LIVE_WEB_DOMAIN_URL = stringPreferencesKey("live_web_domain_url")

        // User-pinned buttons on the Transactions filters (comma-separated TransactionFilterKey names)
        val PINNED_TX_FILTERS = stringPreferencesKey("pinned_tx_filters")

        // Set once the default Budget Goals have been seeded
        val HAS_SEEDED_GOALS = booleanPreferencesKey("has_seeded_goals")

        // Budgets and Goals screens
        val BUDGET_ROLLOVER_CLASSES = stringSetPreferencesKey("budget_rollover_classes")
        /**
         * Goal ids are kept as decimal strings because Preferences offers a string set but no long
         * set. The reader parses them back and drops any entry that is not a number.
         */
        val DISMISSED_GOAL_SUGGESTIONS = stringSetPreferencesKey("dismissed_goal_suggestions")
        val GOAL_SORT_ORDER = stringPreferencesKey("goal_sort_order")
    }

    // Recomputed on every store emission, so an untouched install still yields a complete object.
    // For example, stored pinned filters "BANK, PERIOD,FOO" split into "BANK", " PERIOD" and
    // "FOO". After trimming, FOO matches no TransactionFilterKey and is dropped, which leaves
    // {BANK, PERIOD}.
    val preferences: Flow<SpendlesPreferences> = context.dataStore.data.map { prefs ->
        SpendlesPreferences(
            spreadsheetId = prefs[Keys.SPREADSHEET_ID] ?: "",
            spreadsheetTitle = prefs[Keys.SPREADSHEET_TITLE] ?: "",
            sheetTabName = prefs[Keys.SHEET_TAB_NAME] ?: "Transactions",
            isLiveMode = prefs[Keys.IS_LIVE_MODE] ?: false,
            lastSyncEpochMs = prefs[Keys.LAST_SYNC_EPOCH] ?: 0L,
            signedInEmail = prefs[Keys.SIGNED_IN_EMAIL] ?: "",
            signedInName = prefs[Keys.SIGNED_IN_NAME] ?: "",
            safetyBufferEur = prefs[Keys.SAFETY_BUFFER] ?: 5000.0,
            foresightIncomeOverride = prefs[Keys.FORESIGHT_INCOME] ?: 8700.0,
            foresightBaselineExpensesOverride = prefs[Keys.FORESIGHT_EXPENSES] ?: 3546.0,
            otaSourceUrl = prefs[Keys.OTA_SOURCE_URL] ?: "",
            autoCheckOtaOnLaunch = prefs[Keys.AUTO_CHECK_OTA] ?: true,
            lastOtaCheckEpochMs = prefs[Keys.LAST_OTA_CHECK_EPOCH] ?: 0L,
            liveWebDomainUrl = prefs[Keys.LIVE_WEB_DOMAIN_URL] ?: "",
            // Default-pin Bank, Credit/Debit and Period until the user
            // curates their own set (null → defaults, blank → none)
            pinnedTransactionFilters = prefs[Keys.PINNED_TX_FILTERS]?.let { raw ->
                if (raw.isBlank()) emptySet()
                else raw.split(",")
                    .mapNotNull { name -> TransactionFilterKey.entries.firstOrNull { it.name == name.trim() } }
                    .toSet()
            } ?: setOf(TransactionFilterKey.BANK, TransactionFilterKey.CREDIT_DEBIT, TransactionFilterKey.PERIOD),
            hasSeededGoals = prefs[Keys.HAS_SEEDED_GOALS] ?: false,
            columnMapping = SheetColumnMapping(
                dateCol = prefs[Keys.COL_DATE] ?: "A",
                categoryFormulaCol = prefs[Keys.COL_CATEGORY_FORMULA] ?: "B",
                bankCol = prefs[Keys.COL_BANK] ?: "C",
                classCol = prefs[Keys.COL_CLASS] ?: "D",
                detailsCol = prefs[Keys.COL_DETAILS] ?: "E",
                creditCol = prefs[Keys.COL_CREDIT] ?: "F",
                debitCol = prefs[Keys.COL_DEBIT] ?: "G",
                balanceCol = prefs[Keys.COL_BALANCE] ?: "H",
                headerRowNumber = prefs[Keys.HEADER_ROW] ?: 1
            ),
            budgetRolloverClasses = prefs[Keys.BUDGET_ROLLOVER_CLASSES] ?: emptySet(),
            dismissedGoalSuggestions = prefs[Keys.DISMISSED_GOAL_SUGGESTIONS].orEmpty().mapNotNull { it.toLongOrNull() }.toSet(),
            // An unknown stored name (say from a later version) falls back to the default order.
            goalSortOrder = GoalSortOrder.entries.firstOrNull { it.name == prefs[Keys.GOAL_SORT_ORDER] } ?: GoalSortOrder.DEFAULT
        )
    }

    // Writes all five keys in one edit, so a reader never sees the new id paired with the old
    // title. A blank tab name is stored as "Transactions", the same value the reader uses when the
    // key is missing.
    suspend fun saveSpreadsheetConnection(spreadsheetId: String, title: String, tabName: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.SPREADSHEET_ID] = spreadsheetId
            prefs[Keys.SPREADSHEET_TITLE] = title
            prefs[Keys.SHEET_TAB_NAME] = if (tabName.isBlank()) "Transactions" else tabName
            // Connecting a sheet turns on live mode
            prefs[Keys.IS_LIVE_MODE] = true
            // Wall-clock milliseconds, the same unit updateLastSync and the reader's
            // lastSyncEpochMs use.
            prefs[Keys.LAST_SYNC_EPOCH] = System.currentTimeMillis()
        }
    }

    suspend fun updateLastSync() {
        context.dataStore.edit { prefs -> prefs[Keys.LAST_SYNC_EPOCH] = System.currentTimeMillis() }
    }

    suspend fun setLiveMode(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[Keys.IS_LIVE_MODE] = enabled }
    }

    suspend fun saveSignedInUser(email: String, displayName: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.SIGNED_IN_EMAIL] = email
            prefs[Keys.SIGNED_IN_NAME] = displayName
        }
    }

    // Writes empty strings instead of removing the keys. Because the reader's default is also "",
    // a cleared user reads the same as one who never signed in.
    suspend fun clearSignedInUser() {
        context.dataStore.edit { prefs ->
            prefs[Keys.SIGNED_IN_EMAIL] = ""
            prefs[Keys.SIGNED_IN_NAME] = ""
        }
    }

    // Each letter is uppercased, trimmed and then defaulted. For example, " c " becomes "C", and "
    // " trims to "", which becomes "C" for the bank column. A header row of 0 or -3 is stored as
    // 1. The fallbacks A to H match the reader's defaults.
    suspend fun saveColumnMapping(mapping: SheetColumnMapping) {
        context.dataStore.edit { prefs ->
            prefs[Keys.COL_DATE] = mapping.dateCol.uppercase().trim().ifBlank { "A" }
            prefs[Keys.COL_CATEGORY_FORMULA] = mapping.categoryFormulaCol.uppercase().trim().ifBlank { "B" }
            prefs[Keys.COL_BANK] = mapping.bankCol.uppercase().trim().ifBlank { "C" }
            prefs[Keys.COL_CLASS] = mapping.classCol.uppercase().trim().ifBlank { "D" }
            prefs[Keys.COL_DETAILS] = mapping.detailsCol.uppercase().trim().ifBlank { "E" }
            prefs[Keys.COL_CREDIT] = mapping.creditCol.uppercase().trim().ifBlank { "F" }
            prefs[Keys.COL_DEBIT] = mapping.debitCol.uppercase().trim().ifBlank { "G" }
            prefs[Keys.COL_BALANCE] = mapping.balanceCol.uppercase().trim().ifBlank { "H" }
            prefs[Keys.HEADER_ROW] = mapping.headerRowNumber.coerceAtLeast(1)
        }
    }

    // Values are stored as given, with no range check, and replace the reader's defaults of 8700,
    // 3546 and 5000.
    suspend fun saveForesightAssumptions(income: Double, baselineExpenses: Double, safetyBuffer: Double) {
        context.dataStore.edit { prefs ->
            prefs[Keys.FORESIGHT_INCOME] = income
            prefs[Keys.FORESIGHT_EXPENSES] = baselineExpenses
            prefs[Keys.SAFETY_BUFFER] = safetyBuffer
        }
    }

    // Both URLs are trimmed. A blank URL is stored as "", which the reader cannot tell apart from
    // a URL that was never set.
    suspend fun saveOtaSettings(
        otaSourceUrl: String,
        autoCheckOnLaunch: Boolean,
        liveWebDomainUrl: String
    ) {
        context.dataStore.edit { prefs ->
            prefs[Keys.OTA_SOURCE_URL] = otaSourceUrl.trim()
            prefs[Keys.AUTO_CHECK_OTA] = autoCheckOnLaunch
            prefs[Keys.LIVE_WEB_DOMAIN_URL] = liveWebDomainUrl.trim()
        }
    }

    suspend fun recordOtaCheckTimestamp() {
        context.dataStore.edit { prefs ->
            prefs[Keys.LAST_OTA_CHECK_EPOCH] = System.currentTimeMillis()
        }
    }

    /** Persists the pinned Transactions filter keys as comma-separated names. */
    suspend fun savePinnedTransactionFilters(pinned: Set<TransactionFilterKey>) {
        // An empty set is written as "". The reader turns that into no pins rather than the three
        // default pins, so clearing every pin persists. Join order does not matter because the
        // reader rebuilds a set.
        context.dataStore.edit { prefs ->
            prefs[Keys.PINNED_TX_FILTERS] = pinned.joinToString(",") { it.name }
        }
    }

    /** Marks the default budget goals as seeded. */
    suspend fun markGoalsSeeded() {
        // Only ever set to true; nothing here resets it.
        context.dataStore.edit { prefs -> prefs[Keys.HAS_SEEDED_GOALS] = true }
    }

    /** Adds the class to the rollover set, or takes it out when it is already there. */
    suspend fun toggleBudgetRollover(className: String) {
        // The read and the write happen inside the same edit, and DataStore runs edits one after
        // another, so two quick toggles cannot overwrite each other. For example, {"Food"} toggled
        // with "Food" gives {}, and toggled again with "Rent" gives {"Rent"}. Matching is exact
        // and case-sensitive.
        context.dataStore.edit { prefs ->
            val current = prefs[Keys.BUDGET_ROLLOVER_CLASSES] ?: emptySet()
            prefs[Keys.BUDGET_ROLLOVER_CLASSES] = if (className in current) current - className else current + className
        }
    }

    // Dismissing an id that is already in the set leaves it unchanged.
    suspend fun dismissGoalSuggestion(goalId: Long) {
        context.dataStore.edit { prefs ->
            prefs[Keys.DISMISSED_GOAL_SUGGESTIONS] = prefs[Keys.DISMISSED_GOAL_SUGGESTIONS].orEmpty() + goalId.toString()
        }
    }

    // Stores the enum constant's name. Renaming a constant makes the stored value unmatched, and
    // the reader then falls back to GoalSortOrder.DEFAULT.
    suspend fun saveGoalSortOrder(order: GoalSortOrder) {
        context.dataStore.edit { prefs -> prefs[Keys.GOAL_SORT_ORDER] = order.name }
    }
}
