/*
 * Builds the home dashboard from two read-only snapshots, SpendlesUiState and OtaUpdateUiState,
 * and sends every change back out through callbacks. The screen keeps only UI-local state of its
 * own: the collapse flags, the quick-expense text fields with their chosen class and account, and
 * the draft dates for a custom period. Everything sits in one width-capped LazyColumn whose
 * optional sections are included or left out on each recomposition. The class/account picker
 * dialog is drawn after that list and writes its result back into the quick-expense state. Private
 * helpers draw the figures, notices and recent rows.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.domain.LedgerCategory
import com.example.domain.LedgerTaxonomy
import com.example.domain.LedgerTransaction
import com.example.domain.SyncBannerState
import com.example.domain.TimePeriodPreset
import com.example.domain.formatMoney
import com.example.ui.OtaUpdateUiState
import com.example.ui.SpendlesUiState
import com.example.ui.components.CategoryDonutChart
import com.example.ui.components.CollapsibleSectionHeader
import com.example.ui.components.EditorialCard
import com.example.ui.components.LockedClassAndAccountDialog
import com.example.ui.components.SpendingTrendChart
import com.example.ui.components.TaxonomyIconBadge
import com.example.ui.theme.editorialFigureStyle
import com.example.ui.theme.tabularAmountStyle

/** Ledger sub-tabs the dashboard opens: all rows, or the review of duplicates and mismatches. */
internal const val LEDGER_TAB_ROWS = 0
/**
 * The notice rows pass this value to onOpenLedger, and the "All transactions" button passes
 * LEDGER_TAB_ROWS.
 */
internal const val LEDGER_TAB_REVIEW = 1

/**
 * Stateless toward the data: the switch, chips, buttons and dialog only call the matching
 * callbacks, and what they show changes only when the caller supplies a new state.
 */
@Composable
fun DashboardScreen(
    state: SpendlesUiState,
    otaState: OtaUpdateUiState,
    onDismissOtaBanner: () -> Unit,
    onLogQuickExpense: (details: String, amountText: String, className: String, bankClassifier: String) -> Unit,
    onSetLiveMode: (Boolean) -> Unit,
    onOpenSyncWizard: () -> Unit,
    onRefreshFromSheet: () -> Unit,
    onOpenOtaUpdates: () -> Unit,
    onOpenBudgets: () -> Unit,
    onOpenLedger: (subTab: Int) -> Unit,
    onOpenCsvTriage: () -> Unit,
    onSelectPeriod: (TimePeriodPreset) -> Unit,
    onSetCustomDateRange: (startIso: String, endIso: String) -> Unit,
    onToggleDonutCategory: (LedgerCategory?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held with plain remember, so both sections start expanded again whenever this screen leaves
    // composition and comes back.
    var accountsExpanded by remember { mutableStateOf(true) }
    var recentExpanded by remember { mutableStateOf(true) }
    // Quick expense form; class and account start on a common expense and the first account.
    var quickDetails by remember { mutableStateOf("") }
    // Kept as raw text and passed on unparsed, so the onLogQuickExpense caller must read and check
    // the amount.
    var quickAmount by remember { mutableStateOf("") }
    var quickClass by remember { mutableStateOf("Groceries") }
    // first() throws on an empty list, so LedgerTaxonomy.accounts must hold at least one account
    // before this screen composes.
    var quickBank by remember { mutableStateOf(LedgerTaxonomy.accounts.first().bankClassifier) }
    // While true, the LockedClassAndAccountDialog at the end of this function is shown.
    var pickingQuickClass by remember { mutableStateOf(false) }
    // Seeded from the stored custom range; applied only on "Apply".
    var customStart by remember(state.customStartIso) { mutableStateOf(state.customStartIso) }
    // Keyed on the stored value, so any change to state.customEndIso replaces the draft, including
    // unsaved edits.
    var customEnd by remember(state.customEndIso) { mutableStateOf(state.customEndIso) }
    // Null when no release is known, which leaves the update banner out.
    val release = otaState.latestRelease

    // TopCenter puts the list, capped at 840dp, in the middle of wide windows and at the top.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Sections are added in a fixed order, and the conditional ones are left out entirely
        // rather than drawn empty.
        LazyColumn(
            modifier = Modifier.widthIn(max = 840.dp).fillMaxSize().testTag("dashboard_list"),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                // syncBannerText turns the current sync state into the one-line subtitle.
                StitchTopBar(title = "Dashboard", subtitle = syncBannerText(state.syncBanner))
            }

            // The banner shows only for a newer release and until it is dismissed.
            if (release != null && release.isUpdateAvailable && !otaState.isBannerDismissed) {
                // All three checks are needed: a known release, one newer than the installed app,
                // and a banner the user has not dismissed.
                item {
                    EditorialCard(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer,
                        modifier = Modifier.testTag("dashboard_ota_banner"),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Outlined.SystemUpdate, contentDescription = null)
                            Spacer(Modifier.width(10.dp))
                            // weight(1f) takes up the free width, which pushes the two buttons to
                            // the end of the row.
                            Text(
                                "Update v${release.versionName} is available",
                                style = MaterialTheme.typography.titleSmall,
                                modifier = Modifier.weight(1f),
                            )
                            // Opens the same destination as the "Updates" tools button.
                            TextButton(onClick = onOpenOtaUpdates, modifier = Modifier.testTag("dashboard_ota_view")) { Text("View") }
                            // Hiding the banner depends on the caller setting isBannerDismissed;
                            // the screen keeps no flag of its own.
                            TextButton(onClick = onDismissOtaBanner, modifier = Modifier.testTag("dashboard_ota_dismiss")) { Text("Dismiss") }
                        }
                    }
                }
            }

            // Mode, sheet and tools
            item {
                EditorialCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            // The same isLiveMode flag picks the title, the subtitle and the
                            // switch position, so the three always agree.
                            Text(if (state.preferences.isLiveMode) "Live Google Sheet" else "Sandbox", style = MaterialTheme.typography.titleMedium)
                            Text(
                                if (state.preferences.isLiveMode) state.preferences.sheetTabName else "Local sample ledger",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The switch only calls the callback, so it flips only after preferences
                        // change in the incoming state.
                        Switch(
                            checked = state.preferences.isLiveMode,
                            onCheckedChange = onSetLiveMode,
                            modifier = Modifier.testTag("dashboard_live_switch"),
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    // Scrolls sideways so the four buttons keep their size on narrow screens.
                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        OutlinedButton(onClick = onOpenSyncWizard, modifier = Modifier.testTag("dashboard_open_sync_wizard")) { Text("Sheet Sync") }
                        OutlinedButton(onClick = onRefreshFromSheet, modifier = Modifier.testTag("dashboard_refresh_sheet")) { Text("Refresh") }
                        OutlinedButton(onClick = onOpenCsvTriage, modifier = Modifier.testTag("dashboard_open_csv_triage")) { Text("CSV Import") }
                        // Same callback as the banner's "View" button.
                        OutlinedButton(onClick = onOpenOtaUpdates, modifier = Modifier.testTag("dashboard_open_ota")) { Text("Updates") }
                    }
                }
            }

            // Period selector; a custom period also shows its date range
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // One chip for each enum entry, in declaration order. A chip shows as selected
                    // when it equals state.selectedPeriod.
                    TimePeriodPreset.entries.forEach { preset ->
                        FilterChip(
                            selected = state.selectedPeriod == preset,
                            onClick = { onSelectPeriod(preset) },
                            label = { Text(preset.label) },
                            modifier = Modifier.testTag("dashboard_period_${preset.name}"),
                        )
                    }
                }
                // The date fields exist only while CUSTOM is selected. Choosing CUSTOM alone does
                // not change the range until "Apply" is pressed.
                if (state.selectedPeriod == TimePeriodPreset.CUSTOM) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Edits change only the local draft. Nothing reaches the caller until
                        // Apply.
                        OutlinedTextField(
                            value = customStart,
                            onValueChange = { customStart = it },
                            label = { Text("From") },
                            singleLine = true,
                            modifier = Modifier.weight(1f).testTag("dashboard_custom_start"),
                        )
                        OutlinedTextField(
                            value = customEnd,
                            onValueChange = { customEnd = it },
                            label = { Text("To") },
                            singleLine = true,
                            modifier = Modifier.weight(1f).testTag("dashboard_custom_end"),
                        )
                        // The apply step only trims whitespace and does no date checks, so
                        // validating the range is left to onSetCustomDateRange.
                        TextButton(
                            onClick = { onSetCustomDateRange(customStart.trim(), customEnd.trim()) },
                            modifier = Modifier.testTag("dashboard_custom_apply"),
                        ) { Text("Apply") }
                    }
                }
            }

            // Balances and period totals
            item {
                EditorialCard(modifier = Modifier.testTag("dashboard_balances")) {
                    Text("Household balance", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The household total is shown without a sign argument, unlike the signed
                    // amounts in recent rows and mismatch deltas.
                    Text(
                        formatMoney(state.totalHouseholdBalance),
                        style = editorialFigureStyle.copy(color = MaterialTheme.colorScheme.onSurface),
                        modifier = Modifier.testTag("dashboard_total_balance"),
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        // No tag is passed here, so the default gives "dashboard_figure_Savings".
                        FigureColumn("Savings", formatMoney(state.savingsDepositTotal))
                        FigureColumn("Income", formatMoney(state.periodIncome), "dashboard_period_income")
                        FigureColumn("Expenses", formatMoney(state.periodExpenses), "dashboard_period_expenses")
                    }
                }
            }

            // Quick expense
            item {
                EditorialCard {
                    Text("Quick expense", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Details are sent exactly as typed, with no trimming.
                        OutlinedTextField(
                            value = quickDetails,
                            onValueChange = { quickDetails = it },
                            label = { Text("Details") },
                            singleLine = true,
                            modifier = Modifier.weight(1f).testTag("dashboard_quick_expense_details"),
                        )
                        // The amount field is 120dp wide; the details field takes the rest of the
                        // row.
                        EuroAmountField(quickAmount, { quickAmount = it }, "Amount", "dashboard_quick_expense_amount", Modifier.width(120.dp))
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(
                            onClick = { pickingQuickClass = true },
                            modifier = Modifier.weight(1f).testTag("dashboard_quick_expense_class"),
                        ) {
                            // Shows the chosen class and the display name of the chosen account;
                            // ellipsis keeps it to one line beside the submit button.
                            Text(
                                "$quickClass · ${LedgerTaxonomy.displayAccountName(quickBank)}",
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // After the callback, details and amount are cleared but class and account
                        // are kept, so several expenses in a row reuse them. The form clears right
                        // after the call; no result from onLogQuickExpense is checked.
                        Button(
                            onClick = {
                                onLogQuickExpense(quickDetails, quickAmount, quickClass, quickBank)
                                quickDetails = ""
                                quickAmount = ""
                            },
                            modifier = Modifier.testTag("dashboard_quick_expense_submit"),
                        ) { Text("Log expense") }
                    }
                }
            }

            // Notices: duplicates and balance mismatches open the ledger's review tab
            if (state.duplicateSuggestions.isNotEmpty() || state.balanceMismatches.isNotEmpty()) {
                // The card appears if either list has entries, and each row inside is shown only
                // for its own non-empty list.
                item {
                    EditorialCard(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                        borderColor = MaterialTheme.colorScheme.error.copy(alpha = 0.45f),
                    ) {
                        if (state.duplicateSuggestions.isNotEmpty()) {
                            // Both notice rows open the same review tab; the count is the only
                            // difference in what they show.
                            NoticeRow(
                                "${state.duplicateSuggestions.size} possible duplicate(s)",
                                "dashboard_review_duplicates",
                            ) { onOpenLedger(LEDGER_TAB_REVIEW) }
                        }
                        if (state.balanceMismatches.isNotEmpty()) {
                            NoticeRow(
                                "${state.balanceMismatches.size} balance mismatch(es)",
                                "dashboard_review_mismatches",
                            ) { onOpenLedger(LEDGER_TAB_REVIEW) }
                        }
                    }
                }
            }

            // Account summaries
            item {
                // The count tag comes from the whole list, so it still shows while the section is
                // collapsed.
                CollapsibleSectionHeader(
                    title = "Accounts",
                    expanded = accountsExpanded,
                    onToggle = { accountsExpanded = !accountsExpanded },
                    tag = state.accountSummaries.size.toString(),
                    testTag = "dashboard_accounts_toggle",
                )
            }
            if (accountsExpanded) {
                // LazyColumn needs unique keys, so every summary must have a distinct
                // bankClassifier. The recent rows below add a "recent_" prefix so their ids cannot
                // clash with these keys.
                items(state.accountSummaries, key = { it.account.bankClassifier }) { summary ->
                    EditorialCard(modifier = Modifier.testTag("dashboard_account_${summary.account.bankClassifier}")) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(summary.account.displayName, style = MaterialTheme.typography.titleSmall)
                                Text(
                                    "${summary.transactionCount} rows · in ${formatMoney(summary.periodCredits)} · out ${formatMoney(summary.periodDebits)}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                // The delta part is added only when latestMismatchDelta is
                                // non-null. For example, 2 mismatches with a delta gives "2
                                // mismatch(es) · " followed by the signed amount.
                                if (summary.mismatchCount > 0) {
                                    Text(
                                        "${summary.mismatchCount} mismatch(es)${summary.latestMismatchDelta?.let { " · ${formatMoney(it, includeSign = true)}" } ?: ""}",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.error,
                                    )
                                }
                            }
                            // The latest balance sits at the row's end, after the weighted column.
                            Text(formatMoney(summary.latestBalance), style = tabularAmountStyle.copy(color = MaterialTheme.colorScheme.onSurface))
                        }
                    }
                }
            }

            // Spending by category; tapping a slice or its legend row selects it
            item {
                EditorialCard {
                    Text("Spending by category", style = MaterialTheme.typography.titleMedium)
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // The chart and the legend rows below call the same toggle callback, so
                        // both kinds of tap select through the caller's state.
                        CategoryDonutChart(
                            slices = state.categorySlices,
                            selectedCategory = state.selectedDonutCategory,
                            onSelectCategory = onToggleDonutCategory,
                            modifier = Modifier.testTag("dashboard_donut"),
                        )
                    }
                    // Legend rows keep the slice order; the row whose category equals
                    // selectedDonutCategory gets the larger title style, and none does while it is
                    // null.
                    state.categorySlices.forEach { slice ->
                        val selected = slice.category == state.selectedDonutCategory
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onToggleDonutCategory(slice.category) }
                                .testTag("dashboard_donut_slice_${slice.category.name}")
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            TaxonomyIconBadge(slice.category.icon, slice.category.color, size = 22.dp, iconSize = 12.dp)
                            Spacer(Modifier.width(8.dp))
                            // "%.0f" rounds the share to whole percent, so 33.6 shows as "34%";
                            // the shares shown may therefore not add up to exactly 100.
                            Text(
                                "${slice.category.title} · ${"%.0f".format(slice.sharePercent)}%",
                                style = if (selected) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.weight(1f),
                            )
                            Text(formatMoney(slice.spentOut), style = tabularAmountStyle.copy(color = MaterialTheme.colorScheme.onSurface))
                        }
                    }
                }
            }

            // Trend
            item {
                EditorialCard {
                    Text("Spending trend", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(6.dp))
                    SpendingTrendChart(points = state.trendPoints, modifier = Modifier.testTag("dashboard_trend_chart"))
                }
            }

            // Budget alerts
            item {
                EditorialCard(modifier = Modifier.testTag("dashboard_budget_alerts")) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Budget alerts", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                        TextButton(onClick = onOpenBudgets, modifier = Modifier.testTag("dashboard_open_budgets")) { Text("Budgets") }
                    }
                    // An empty alert list shows a single note instead of rows.
                    if (state.budgetAlerts.isEmpty()) {
                        Text("No budget near its limit", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    state.budgetAlerts.forEach { alert ->
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Only over-budget alerts get the warning icon and the error colour.
                            // The others appear in the normal colour.
                            if (alert.isOverBudget) {
                                Icon(Icons.Outlined.WarningAmber, contentDescription = "Over budget", tint = MaterialTheme.colorScheme.error)
                                Spacer(Modifier.width(6.dp))
                            }
                            Text(alert.className, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                            // toInt() drops the fraction, so a ratio of 0.987 shows as 98% and
                            // 1.25 as 125%.
                            Text(
                                "${formatMoney(alert.spentOut)} / ${formatMoney(alert.budgetOut)} · ${(alert.utilizationRatio * 100).toInt()}%",
                                style = tabularAmountStyle.copy(
                                    color = if (alert.isOverBudget) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                                ),
                            )
                        }
                    }
                }
            }

            // Recent transactions
            item {
                CollapsibleSectionHeader(
                    title = "Recent transactions",
                    expanded = recentExpanded,
                    onToggle = { recentExpanded = !recentExpanded },
                    tag = state.recentTransactions.size.toString(),
                    testTag = "dashboard_recent_toggle",
                )
            }
            // Collapsing removes the rows from the list, but the button below stays visible.
            if (recentExpanded) {
                items(state.recentTransactions, key = { "recent_${it.id}" }) { tx ->
                    RecentTransactionRow(tx)
                }
            }
            // Opens the plain rows tab, unlike the notice rows, which open the review tab.
            item {
                OutlinedButton(
                    onClick = { onOpenLedger(LEDGER_TAB_ROWS) },
                    modifier = Modifier.fillMaxWidth().testTag("dashboard_open_ledger"),
                ) { Text("All transactions") }
            }
        }
    }

    // The dialog is placed outside the Box and list, so it does not scroll with the content.
    // Confirming copies the chosen class and account into the form and closes it; the third value
    // it returns is ignored.
    if (pickingQuickClass) {
        LockedClassAndAccountDialog(
            quickClass,
            quickBank,
            "Quick expense",
            false,
            onDismiss = { pickingQuickClass = false },
            onConfirm = { className, bank, _ ->
                quickClass = className
                quickBank = bank
                pickingQuickClass = false
            },
        )
    }
}

/**
 * Being an exhaustive when expression, any new SyncBannerState case must get a branch here or the
 * code will not compile.
 */
private fun syncBannerText(banner: SyncBannerState): String = when (banner) {
    // This case is matched by identity without `is`, so it is a single object; the other three
    // carry the values shown.
    SyncBannerState.SandboxDemo -> "Sandbox ledger with sample data"
    is SyncBannerState.Syncing -> banner.message
    is SyncBannerState.ConnectedReady -> "${banner.spreadsheetTitle} · ${banner.rowCount} rows · ${banner.lastSyncFormatted}"
    is SyncBannerState.Error -> banner.message
}

/**
 * The default test tag is built from the label, so two figures with the same label would share a
 * tag unless one passes its own.
 */
@Composable
private fun FigureColumn(label: String, value: String, testTag: String = "dashboard_figure_$label") {
    Column {
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = tabularAmountStyle.copy(color = MaterialTheme.colorScheme.onSurface), modifier = Modifier.testTag(testTag))
    }
}

/**
 * The whole notice row does not respond to taps; only the "Review" button runs onReview.
 */
@Composable
private fun NoticeRow(text: String, testTag: String, onReview: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.WarningAmber, contentDescription = null, tint = MaterialTheme.colorScheme.onErrorContainer)
        Spacer(Modifier.width(8.dp))
        Text(text, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onErrorContainer, modifier = Modifier.weight(1f))
        TextButton(onClick = onReview, modifier = Modifier.testTag(testTag)) { Text("Review") }
    }
}

@Composable
private fun RecentTransactionRow(tx: LedgerTransaction) {
    // resolveClass may return null for a class name the taxonomy does not know; the row then
    // leaves out the badge but still shows the name as stored.
    val spec = LedgerTaxonomy.resolveClass(tx.className)
    EditorialCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (spec != null) {
                TaxonomyIconBadge(spec.icon, spec.category.color)
                Spacer(Modifier.width(10.dp))
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(tx.details, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    "${tx.dateIso} · ${tx.className} · ${LedgerTaxonomy.displayAccountName(tx.bankClassifier)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Signed, so income and expenses can be told apart by sign as well as by value.
            Text(formatMoney(tx.netAmount, includeSign = true), style = tabularAmountStyle.copy(color = MaterialTheme.colorScheme.onSurface))
        }
    }
}
