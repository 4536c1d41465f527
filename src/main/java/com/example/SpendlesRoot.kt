/*
 * Builds the app's single-activity UI: it collects the view model's state flows, hosts a NavHost
 * of tab destinations and pushed screens, and binds each screen's callbacks to view model methods.
 * A bottom bar or a navigation rail, chosen by window width, shows only on the dashboard, budgets,
 * insights, foresight and goals routes. One-shot events (OAuth consent intents, snackbar messages,
 * goal confetti) are handed back to the view model once handled. The transactions sub-tab lives
 * here because the dashboard sets it and the transactions screen reads it.
 */
package com.example

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.ui.SpendlesViewModel
import com.example.ui.screens.BudgetsScreen
import com.example.ui.screens.ConfettiCelebrationOverlay
import com.example.ui.screens.CsvTriageScreen
import com.example.ui.screens.DashboardScreen
import com.example.ui.screens.ForesightScreen
import com.example.ui.screens.GoalsScreen
import com.example.ui.screens.InsightsScreen
import com.example.ui.screens.LEDGER_TAB_ROWS
import com.example.ui.screens.ManualAddTransactionsScreen
import com.example.ui.screens.OtaUpdatesScreen
import com.example.ui.screens.SheetSyncWizardScreen
import com.example.ui.screens.TransactionsScreen

/**
 * Routes for pushed screens outside SpendlesDest. None of them is in the showChromeNav list, so
 * neither the bottom bar nor the rail appears on these screens.
 */
private const val ROUTE_SHEET_SYNC = "sheet_sync_wizard"
private const val ROUTE_OTA_UPDATES = "ota_updates"
private const val ROUTE_MANUAL_ADD = "manual_add_transactions"
private const val ROUTE_TRANSACTIONS = "transactions"
private const val ROUTE_CSV_TRIAGE = "csv_triage"

/**
 * Prefers the drawable resource for the current selection state and forces it to 24dp. If that
 * resource is null it falls back to the image vector at Icon's default size. If both are null
 * nothing is drawn and the item shows only its label.
 */
@Composable
private fun SpendlesDestIcon(dest: SpendlesDest, selected: Boolean) {
    val drawableRes = if (selected) dest.selectedDrawableRes else dest.unselectedDrawableRes
    if (drawableRes != null) {
        Icon(
            painter = painterResource(id = drawableRes),
            contentDescription = dest.label,
            modifier = Modifier.size(24.dp),
        )
    } else {
        // The fallback uses the same selected flag. A destination with a drawable only for the
        // selected state therefore shows that drawable when selected and its vector when
        // unselected.
        val vector = if (selected) dest.selectedIcon else dest.unselectedIcon
        if (vector != null) {
            Icon(imageVector = vector, contentDescription = dest.label)
        }
    }
}

/**
 * The default viewModel() comes from the nearest ViewModelStoreOwner, so every screen below shares
 * one SpendlesViewModel instance and its state.
 */
@Composable
fun SpendlesRoot(viewModel: SpendlesViewModel = viewModel()) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Each of
    // these values recomposes its readers when the view model emits.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val sheetWizard by viewModel.sheetSyncWizard.collectAsStateWithLifecycle()
    val otaUiState by viewModel.otaState.collectAsStateWithLifecycle()
    val pendingConsent by viewModel.pendingOAuthConsent.collectAsStateWithLifecycle()
    val goalConfetti by viewModel.goalConfettiEvent.collectAsStateWithLifecycle()
    val navController = rememberNavController()
    // This is null when the context is not an Activity, for example in a wrapped context. It is
    // still passed as-is to every view model call that takes an activity.
    val activity = LocalContext.current as? Activity
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Before the back stack has an entry, the route falls back to the dashboard route. That is
    // also the NavHost start destination, so the navigation chrome shows on first frame.
    val currentRoute = navBackStackEntry?.destination?.route ?: SpendlesDest.DASHBOARD.route
    // Held here rather than inside a destination so the dashboard can pick the ledger sub-tab
    // before navigating and the transactions screen reads the same value. It uses plain remember,
    // so it resets to LEDGER_TAB_ROWS when the activity is recreated.
    var ledgerEntryMode by remember { mutableIntStateOf(LEDGER_TAB_ROWS) }

    // Remembered so the same host survives recomposition; the Scaffold's SnackbarHost and the
    // effect below both use it.
    val snackbarHost = remember { SnackbarHostState() }

    // Starts the consent IntentSender and forwards the result code and data intent to the view
    // model, which decides what a cancel or success means.
    val consentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartIntentSenderForResult(),
    ) { result ->
        viewModel.onOAuthConsentResult(result.resultCode, result.data)
    }

    // The effect restarts whenever pendingConsent changes and does nothing on null. The pending
    // value is consumed before the launcher starts the intent.
    LaunchedEffect(pendingConsent) {
        pendingConsent?.let { intent ->
            viewModel.consumePendingOAuthConsent()
            consentLauncher.launch(intent)
        }
    }

    // showSnackbar suspends until the snackbar is dismissed or times out, so consumeSnackbar runs
    // only afterwards. If a new message arrives first, the effect is cancelled and restarted, and
    // consumeSnackbar is not called for the old one.
    LaunchedEffect(uiState.snackbarMessage) {
        uiState.snackbarMessage?.let { message ->
            snackbarHost.showSnackbar(message)
            viewModel.consumeSnackbar()
        }
    }

    // The outer Box lets the confetti overlay be drawn over the whole Scaffold, navigation chrome
    // included.
    Box(modifier = Modifier.fillMaxSize()) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // Wide screens get a navigation rail instead of a bottom bar.
            val wideLayout = maxWidth >= 600.dp
            // Only these five routes show navigation chrome. On any pushed screen, such as
            // transactions or the sync wizard, both bar and rail are hidden and the screen
            // supplies its own back action.
            val showChromeNav = currentRoute in listOf(
                SpendlesDest.DASHBOARD.route, SpendlesDest.BUDGETS.route,
                SpendlesDest.INSIGHTS.route, SpendlesDest.FORESIGHT.route, SpendlesDest.GOALS.route,
            )

            // With safeDrawing content insets, innerPadding includes the system bar insets plus
            // the bottom bar's height when it is shown. Content padded by it is not covered.
            Scaffold(
                bottomBar = {
                    if (!wideLayout && showChromeNav) {
                        // navigationBars insets keep the bar's items above the system navigation
                        // area while its surface colour extends behind it.
                        NavigationBar(
                            containerColor = MaterialTheme.colorScheme.surface,
                            windowInsets = WindowInsets.navigationBars,
                        ) {
                            // Every SpendlesDest entry becomes an item, selected by exact route
                            // match against currentRoute. The "nav_" + route test tag gives each
                            // item a stable handle for UI tests.
                            SpendlesDest.entries.forEach { destination ->
                                val selected = currentRoute == destination.route
                                NavigationBarItem(
                                    selected = selected,
                                    onClick = { navigateTo(navController, destination) },
                                    icon = { SpendlesDestIcon(dest = destination, selected = selected) },
                                    label = { Text(destination.label, maxLines = 1) },
                                    modifier = Modifier.testTag("nav_${destination.route}"),
                                )
                            }
                        }
                    }
                },
                snackbarHost = { SnackbarHost(snackbarHost) },
                containerColor = MaterialTheme.colorScheme.background,
                contentWindowInsets = WindowInsets.safeDrawing,
            ) { innerPadding ->
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The rail is the Row's first child. The NavHost's weight(1f) then gives the
                    // screens all remaining width, or the full width when the rail is hidden.
                    if (wideLayout && showChromeNav) {
                        NavigationRail(
                            containerColor = MaterialTheme.colorScheme.surface,
                        ) {
                            SpendlesDest.entries.forEach { destination ->
                                val selected = currentRoute == destination.route
                                // The "rail_" prefix differs from the bar's "nav_" prefix, so
                                // tests can tell which layout is active.
                                NavigationRailItem(
                                    selected = selected,
                                    onClick = { navigateTo(navController, destination) },
                                    icon = { SpendlesDestIcon(dest = destination, selected = selected) },
                                    label = { Text(destination.label) },
                                    modifier = Modifier.testTag("rail_${destination.route}"),
                                )
                            }
                        }
                    }

                    // The dashboard is the start destination, which navigateTo also uses as its
                    // popUpTo target.
                    NavHost(
                        navController = navController,
                        startDestination = SpendlesDest.DASHBOARD.route,
                        modifier = Modifier.weight(1f),
                    ) {
                        composable(SpendlesDest.DASHBOARD.route) {
                            // Arguments are positional. Several callbacks share the same function
                            // type, so reordering them here or in DashboardScreen's signature
                            // would silently bind actions to the wrong controls.
                            DashboardScreen(
                                uiState,
                                otaUiState,
                                viewModel::dismissOtaBanner,
                                viewModel::logQuickExpense,
                                viewModel::setLiveMode,
                                {
                                    // The wizard is opened in the view model before navigation, so
                                    // its state is already set when SheetSyncWizardScreen first
                                    // composes.
                                    viewModel.openSyncWizard()
                                    navController.navigate(ROUTE_SHEET_SYNC)
                                },
                                { viewModel.refreshFromGoogleSheet(activity) },
                                { navController.navigate(ROUTE_OTA_UPDATES) },
                                { navigateTo(navController, SpendlesDest.BUDGETS) },
                                { subTab ->
                                    ledgerEntryMode = subTab
                                    navController.navigate(ROUTE_TRANSACTIONS) {
                                        launchSingleTop = true
                                    }
                                },
                                {
                                    // launchSingleTop here likewise prevents stacking a duplicate
                                    // CSV triage entry on repeated taps.
                                    navController.navigate(ROUTE_CSV_TRIAGE) {
                                        launchSingleTop = true
                                    }
                                },
                                viewModel::selectPeriod,
                                viewModel::setCustomDateRange,
                                viewModel::toggleDonutCategory,
                            )
                        }
                        // The same saveBudget reference fills two parameter slots, so adding a
                        // budget and editing its limits go through one view model method.
                        composable(SpendlesDest.BUDGETS.route) {
                            BudgetsScreen(
                                uiState,
                                // saveBudget upserts by class name: a new name adds a budget, an
                                // existing one gets its limits set.
                                viewModel::saveBudget,
                                viewModel::removeBudgetCategory,
                                viewModel::saveBudget,
                                // A budget's period is the forecast month being planned.
                                viewModel::selectForecastMonth,
                                viewModel::renameBudgetCategory,
                                viewModel::moveBudgetAmount,
                                viewModel::toggleBudgetRollover,
                                viewModel::selectPastBudgetMonth,
                                viewModel::saveMonthlyClassForecast,
                                viewModel::saveMonthlyCategoryForecast,
                                viewModel::resetClassForecastToAverage,
                                viewModel::addMonthlyForecastSubItem,
                                viewModel::deleteMonthlyForecastSubItem,
                            )
                        }
                        // Each save passes all three OTA settings, filling the unchanged ones from
                        // current preferences. Editing the URL keeps the auto-check flag and live
                        // web domain; toggling auto-check keeps the URL.
                        composable(ROUTE_OTA_UPDATES) {
                            OtaUpdatesScreen(
                                uiState.preferences,
                                otaUiState,
                                { url ->
                                    viewModel.saveAndCheckOtaSettings(url, uiState.preferences.autoCheckOtaOnLaunch, uiState.preferences.liveWebDomainUrl)
                                },
                                { navController.popBackStack() },
                                viewModel::downloadAndInstallOtaUpdate,
                                { viewModel.checkForOtaUpdates() },
                                { autoCheck ->
                                    viewModel.saveAndCheckOtaSettings(uiState.preferences.otaSourceUrl, autoCheck, uiState.preferences.liveWebDomainUrl)
                                },
                            )
                        }
                        // Calls that reach Google Drive or Sheets receive the activity. The others
                        // are plain state updates on the wizard held in sheetWizard.
                        composable(ROUTE_SHEET_SYNC) {
                            SheetSyncWizardScreen(
                                sheetWizard,
                                uiState.oauthConfig,
                                uiState.preferences.isLiveMode,
                                { navController.popBackStack() },
                                viewModel::goToWizardStep,
                                { forceNew -> viewModel.connectGoogleDrive(activity, forceNew) },
                                { viewModel.refreshDriveSpreadsheets(activity) },
                                viewModel::signOutGoogle,
                                viewModel::updateWizardSearchQuery,
                                { item -> viewModel.selectDriveSpreadsheet(activity, item) },
                                { url -> viewModel.selectSpreadsheetByUrlOrId(activity, url) },
                                viewModel::selectWizardTab,
                                { viewModel.confirmSheetTabAndInspectColumns(activity) },
                                { row -> viewModel.changeWizardHeaderRow(activity, row) },
                                viewModel::wizardBack,
                                viewModel::updateWizardColumnMapping,
                                {
                                    // The view model calls the trailing lambda to leave the
                                    // wizard. The screen pops only when the view model invokes it,
                                    // not as soon as the button is pressed.
                                    viewModel.confirmMappingAndSyncSheet(activity) {
                                        navController.popBackStack()
                                    }
                                },
                                viewModel::resetSyncWizard,
                                viewModel::closeSyncWizard,
                                viewModel::reRunWizardAutoMatch,
                            )
                        }
                        // TransactionsScreen gets the shared ledgerEntryMode and a setter. Sub-tab
                        // changes made there are kept while the root stays composed and read again
                        // by the next dashboard-driven visit.
                        composable(ROUTE_TRANSACTIONS) {
                            TransactionsScreen(
                                uiState,
                                ledgerEntryMode,
                                { ledgerEntryMode = it },
                                { navController.popBackStack() },
                                viewModel::updateFilterQuery,
                                viewModel::setSingleFilterBank,
                                viewModel::setSingleFilterCategory,
                                viewModel::updateFilterFlow,
                                viewModel::updateFilterPeriodSelection,
                                viewModel::deleteTransaction,
                                viewModel::updateTransactionClass,
                                viewModel::editTransaction,
                                viewModel::setSortOrder,
                                viewModel::toggleTransactionSelection,
                                viewModel::clearLedgerFilters,
                                viewModel::splitTransaction,
                                viewModel::restoreTransaction,
                                { tx -> viewModel.removeDuplicateTransaction(tx, activity) },
                                {
                                    // Defaults are prepared before navigating. Manual add is
                                    // pushed on top of transactions, so popping it returns to the
                                    // ledger.
                                    viewModel.prepareManualEntryDefaults()
                                    navController.navigate(ROUTE_MANUAL_ADD)
                                },
                                viewModel::dismissDuplicate,
                            )
                        }
                        // Drafts, live mode, sheet tab name and saving flag all come from uiState.
                        // The screen holds no draft state of its own; every edit goes through the
                        // view model.
                        composable(ROUTE_MANUAL_ADD) {
                            ManualAddTransactionsScreen(
                                uiState.manualDrafts,
                                uiState.preferences.isLiveMode,
                                uiState.preferences.sheetTabName,
                                uiState.isSavingManualDrafts,
                                { navController.popBackStack() },
                                viewModel::addManualDraftRow,
                                viewModel::removeManualDraftRow,
                                viewModel::updateManualDraft,
                                {
                                    // As with the wizard, popping back is deferred to the callback
                                    // the view model invokes after saving.
                                    viewModel.saveManualDrafts(activity) {
                                        navController.popBackStack()
                                    }
                                },
                            )
                        }
                        // CSV triage reads everything from uiState. Only commitTriageQueue
                        // receives the activity; loading, editing and clearing the queue are plain
                        // view model calls.
                        composable(ROUTE_CSV_TRIAGE) {
                            CsvTriageScreen(
                                uiState,
                                { navController.popBackStack() },
                                viewModel::setTriageTargetAccount,
                                viewModel::loadCsvContent,
                                viewModel::loadSampleIngCsv,
                                viewModel::updateTriageItemClass,
                                viewModel::updateTriageItemBank,
                                viewModel::toggleTriageItemIncluded,
                                viewModel::clearTriageQueue,
                                { viewModel.commitTriageQueue(activity) },
                            )
                        }
                        // Insights gets state only and no callbacks, so it cannot change anything
                        // through this root.
                        composable(SpendlesDest.INSIGHTS.route) {
                            InsightsScreen(uiState)
                        }
                        composable(SpendlesDest.FORESIGHT.route) {
                            ForesightScreen(
                                uiState,
                                viewModel::addForesightExpense,
                                viewModel::deleteForesightExpense,
                                viewModel::updateRecurringAmount,
                                viewModel::saveForesightAssumptions,
                            )
                        }
                        // Goal callbacks are positional as well; adjustGoalAllocationBy and
                        // saveSavingsGoal each fill two slots.
                        composable(SpendlesDest.GOALS.route) {
                            GoalsScreen(
                                uiState,
                                viewModel::deleteSavingsGoal,
                                viewModel::adjustGoalAllocationBy,
                                viewModel::saveSavingsGoal,
                                // A withdrawal is a negative adjustment; the view model stops it
                                // at zero.
                                { goalId, amount -> viewModel.adjustGoalAllocationBy(goalId, -amount) },
                                // Renaming saves the goal with only its title changed.
                                viewModel::saveSavingsGoal,
                                viewModel::archiveGoal,
                                viewModel::dismissGoalSuggestion,
                                viewModel::restoreGoal,
                                { goal, amount, account, category, commit ->
                                    viewModel.completeAndSpendGoal(activity, goal, amount, account, category, commit)
                                },
                                viewModel::setGoalSortOrder,
                                viewModel::setGoalPoolBasis,
                                viewModel::fillGoalFromPool,
                                viewModel::evenSplitRemainingGoalPool,
                                viewModel::importGoalImageFromUri,
                            )
                        }
                    }
                }
            }
        }

        // Drawn after the Box's first child so it sits on top. consumeGoalConfetti lets the
        // overlay clear the event when it finishes.
        ConfettiCelebrationOverlay(
            goalConfetti,
            viewModel::consumeGoalConfetti,
        )
    }
}

/**
 * Tab switching pops back to the start destination, saving the popped screens' state, and restores
 * any saved state for the target. For example, dashboard → budgets → insights leaves the stack as
 * dashboard, insights, with budgets' state saved. Tapping budgets again restores it, and tapping
 * the current tab adds no duplicate.
 */
private fun navigateTo(navController: NavHostController, destination: SpendlesDest) {
    navController.navigate(destination.route) {
        // findStartDestination resolves the graph's start to a concrete destination id; with this
        // flat graph that is the dashboard.
        popUpTo(navController.graph.findStartDestination().id) {
            saveState = true
        }
        launchSingleTop = true
        restoreState = true
    }
}
