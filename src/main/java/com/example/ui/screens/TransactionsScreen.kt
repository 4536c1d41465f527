/*
 * Renders the ledger tab as one lazy list that switches between two modes: review cards for
 * suspected duplicates and balance mismatches, or filter controls followed by the transaction
 * rows. All data comes in through the SpendlesUiState, and every user action goes out through a
 * callback, so filters, sort order, selection and deletion change only when the caller updates the
 * state. The screen keeps only three pieces of local state, one per dialog. Each holds the
 * transaction a row button picked, and a non-null value draws its dialog over the list. Confirming
 * a dialog calls the matching callback first and then clears that state, which closes the dialog.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.automirrored.outlined.CallSplit
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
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
import com.example.domain.CsvParser
import com.example.domain.DuplicateSuggestion
import com.example.domain.LedgerCategory
import com.example.domain.LedgerTaxonomy
import com.example.domain.LedgerTransaction
import com.example.domain.TransactionPeriodFilterType
import com.example.domain.formatMoney
import com.example.ui.FlowFilterType
import com.example.ui.LedgerSortOrder
import com.example.ui.SpendlesUiState
import com.example.ui.components.EditorialCard
import com.example.ui.components.LockedClassAndAccountDialog
import com.example.ui.components.TaxonomyIconBadge
import com.example.ui.theme.tabularAmountStyle

/**
 * The screen has no state of its own beyond the open dialogs: `entryMode` picks the tab, and each
 * control shows a value from `state` and reports changes through its callback. The caller
 * therefore has to feed the change back into `state` before the control shows it.
 */
@Composable
fun TransactionsScreen(
    state: SpendlesUiState,
    entryMode: Int,
    onEntryModeChange: (Int) -> Unit,
    onBack: () -> Unit,
    onSearch: (String) -> Unit,
    onAccountFilter: (bankClassifier: String?) -> Unit,
    onCategoryFilter: (LedgerCategory?) -> Unit,
    onTypeFilter: (FlowFilterType) -> Unit,
    onMonthFilter: (periodType: TransactionPeriodFilterType, year: Int, quarter: String, monthYm: String) -> Unit,
    onDelete: (LedgerTransaction) -> Unit,
    onUpdateCategory: (tx: LedgerTransaction, className: String, bankClassifier: String, learnRule: Boolean) -> Unit,
    onEdit: (edited: LedgerTransaction) -> Unit,
    onSetSortOrder: (LedgerSortOrder) -> Unit,
    onToggleSelection: (id: Long) -> Unit,
    onClearFilters: () -> Unit,
    onSplit: (tx: LedgerTransaction, splitAmount: Double) -> Unit,
    onRestore: () -> Unit,
    onRemoveDuplicate: (LedgerTransaction) -> Unit,
    onOpenManualAdd: () -> Unit,
    onKeepBoth: (DuplicateSuggestion) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Always enabled, so the system back gesture calls the same `onBack` as the arrow button in
    // the header.
    BackHandler(enabled = true, onBack = onBack)
    // Each of these holds the row that a card button picked, and stays null while no dialog is
    // open. The dialogs at the end of the function read them, so one row's dialog can be open per
    // kind.
    var recategorising by remember { mutableStateOf<LedgerTransaction?>(null) }
    var editing by remember { mutableStateOf<LedgerTransaction?>(null) }
    var splitting by remember { mutableStateOf<LedgerTransaction?>(null) }
    val filter = state.filterState
    // Months present in the ledger, newest first.
    val months = remember(state.allTransactions) {
        // `take(7)` cuts an ISO date of the form yyyy-MM-dd down to yyyy-MM. Because months are
        // zero-padded, a descending string sort is also a descending date sort. The result is
        // recomputed only when the transaction list instance changes.
        state.allTransactions.map { it.dateIso.take(7) }.distinct().sortedDescending()
    }

    // Caps the list at 840dp and centres it, so rows don't stretch across wide screens.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            modifier = Modifier.widthIn(max = 840.dp).fillMaxSize().testTag("transactions_list"),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    IconButton(onClick = onBack, modifier = Modifier.size(48.dp).testTag("transactions_back_button")) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
                    }
                    // The subtitle compares the filtered rows with the whole ledger, so a hidden
                    // row shows up as a gap between the two counts.
                    StitchTopBar(title = "Ledger", subtitle = "${state.filteredTransactions.size} of ${state.allTransactions.size} rows", modifier = Modifier.weight(1f))
                    IconButton(onClick = onOpenManualAdd, modifier = Modifier.testTag("transactions_open_manual_add")) {
                        Icon(Icons.Outlined.Add, contentDescription = "Add transactions")
                    }
                }
            }
            item {
                // The two tab constants serve directly as tab indexes, so they must match the
                // order of the two Tab calls below. Any `entryMode` other than the review value
                // selects Rows.
                TabRow(selectedTabIndex = if (entryMode == LEDGER_TAB_REVIEW) LEDGER_TAB_REVIEW else LEDGER_TAB_ROWS) {
                    Tab(
                        selected = entryMode != LEDGER_TAB_REVIEW,
                        onClick = { onEntryModeChange(LEDGER_TAB_ROWS) },
                        text = { Text("Rows") },
                        modifier = Modifier.testTag("transactions_tab_rows"),
                    )
                    Tab(
                        selected = entryMode == LEDGER_TAB_REVIEW,
                        onClick = { onEntryModeChange(LEDGER_TAB_REVIEW) },
                        text = { Text("Review (${state.duplicateSuggestions.size + state.balanceMismatches.size})") },
                        modifier = Modifier.testTag("transactions_tab_review"),
                    )
                }
            }

            if (entryMode == LEDGER_TAB_REVIEW) {
                // The placeholder appears only when both lists are empty. One card of either kind
                // hides it.
                if (state.duplicateSuggestions.isEmpty() && state.balanceMismatches.isEmpty()) {
                    item { Text("Nothing to review", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
                // The `dup_` and `mismatch_` prefixes keep the two kinds of key apart in the same
                // list. Lazy list keys must be unique, so each `groupId` has to be unique among
                // the suggestions.
                items(state.duplicateSuggestions, key = { "dup_${it.groupId}" }) { suggestion ->
                    EditorialCard(
                        borderColor = MaterialTheme.colorScheme.outline,
                        modifier = Modifier.testTag("transactions_duplicate_${suggestion.groupId}"),
                    ) {
                        Text("Possible duplicate · ${suggestion.reason}", style = MaterialTheme.typography.titleSmall)
                        Spacer(Modifier.height(4.dp))
                        TxLine(suggestion.primaryTx)
                        TxLine(suggestion.duplicateTx)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Only `duplicateTx` is removed. `primaryTx` stays in the ledger.
                            OutlinedButton(
                                onClick = { onRemoveDuplicate(suggestion.duplicateTx) },
                                modifier = Modifier.testTag("transactions_remove_duplicate_${suggestion.groupId}"),
                            ) { Text("Remove duplicate") }
                            TextButton(
                                onClick = { onKeepBoth(suggestion) },
                                modifier = Modifier.testTag("transactions_keep_both_${suggestion.groupId}"),
                            ) { Text("Keep both") }
                        }
                    }
                }
                // The key joins account and row id, so one account can have several mismatch
                // cards, one per row where its running balance breaks.
                items(state.balanceMismatches, key = { "mismatch_${it.account.bankClassifier}_${it.currentTx.id}" }) { mismatch ->
                    EditorialCard(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                        borderColor = MaterialTheme.colorScheme.error.copy(alpha = 0.45f),
                    ) {
                        // `delta` is printed with its sign, so a negative value shows as a
                        // shortfall.
                        Text(
                            "Balance mismatch · ${mismatch.account.displayName} · ${formatMoney(mismatch.delta, includeSign = true)}",
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.onErrorContainer,
                        )
                        Text(
                            "${mismatch.currentTx.dateIso} ${mismatch.currentTx.details}: expected ${formatMoney(mismatch.expectedBalance)}, found ${formatMoney(mismatch.actualBalance)}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onErrorContainer,
                        )
                    }
                }
            } else {
                item {
                    // The text box shows `filter.query` and nothing else. Typing changes it only
                    // once `onSearch` has written the new query back into the state.
                    OutlinedTextField(
                        value = filter.query,
                        onValueChange = onSearch,
                        label = { Text("Search") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("transactions_search"),
                    )
                }
                item {
                    ChipRow {
                        // "All accounts" is lit when no bank is selected. A single account chip is
                        // lit only when the selection is exactly that one bank, so a selection of
                        // several banks lights no chip at all.
                        FilterChip(
                            selected = filter.selectedBanks.isEmpty(),
                            onClick = { onAccountFilter(null) },
                            label = { Text("All accounts") },
                            modifier = Modifier.testTag("transactions_filter_account_all"),
                        )
                        LedgerTaxonomy.accounts.forEach { account ->
                            FilterChip(
                                selected = filter.selectedBanks == setOf(account.bankClassifier),
                                onClick = { onAccountFilter(account.bankClassifier) },
                                label = { Text(account.displayName) },
                                modifier = Modifier.testTag("transactions_filter_account_${account.bankClassifier}"),
                            )
                        }
                    }
                    ChipRow {
                        // Category chips follow the same rule as accounts: the chip is lit for an
                        // empty set or for an exact one-element match.
                        FilterChip(
                            selected = filter.selectedCategories.isEmpty(),
                            onClick = { onCategoryFilter(null) },
                            label = { Text("All categories") },
                            modifier = Modifier.testTag("transactions_filter_category_all"),
                        )
                        LedgerCategory.entries.forEach { category ->
                            FilterChip(
                                selected = filter.selectedCategories == setOf(category),
                                onClick = { onCategoryFilter(category) },
                                label = { Text(category.title) },
                                modifier = Modifier.testTag("transactions_filter_category_${category.name}"),
                            )
                        }
                    }
                    ChipRow {
                        // `flowType` is a single value, so exactly one flow chip is lit at a time.
                        FlowFilterType.entries.forEach { flow ->
                            FilterChip(
                                selected = filter.flowType == flow,
                                onClick = { onTypeFilter(flow) },
                                label = { Text(flow.label) },
                                modifier = Modifier.testTag("transactions_filter_type_${flow.name}"),
                            )
                        }
                    }
                    ChipRow {
                        // "All months" keeps the stored year, quarter and month and only drops the period.
                        FilterChip(
                            selected = filter.periodType == TransactionPeriodFilterType.ALL,
                            onClick = { onMonthFilter(TransactionPeriodFilterType.ALL, filter.periodYear, filter.periodQuarter, filter.periodMonthYm) },
                            label = { Text("All months") },
                            modifier = Modifier.testTag("transactions_filter_month_all"),
                        )
                        // A month chip is lit only when the period type is MONTH and the stored
                        // month matches. A quarter or year filter lights none of these chips.
                        months.forEach { ym ->
                            val year = ym.take(4).toIntOrNull() ?: filter.periodYear
                            // `drop(5)` leaves the month digits. For month 11, (11 - 1) / 3 + 1 =
                            // 4 gives Q4, and month 3 gives Q1. An unreadable month falls back to
                            // 1, and an unreadable year falls back to the stored filter year.
                            val quarter = "$year-Q${((ym.drop(5).toIntOrNull() ?: 1) - 1) / 3 + 1}"
                            FilterChip(
                                selected = filter.periodType == TransactionPeriodFilterType.MONTH && filter.periodMonthYm == ym,
                                onClick = { onMonthFilter(TransactionPeriodFilterType.MONTH, year, quarter, ym) },
                                label = { Text(ym) },
                                modifier = Modifier.testTag("transactions_filter_month_$ym"),
                            )
                        }
                    }
                    ChipRow {
                        // One chip per sort order. `ledgerSortOrder` lives directly on the state
                        // rather than inside the filter, so it sits apart from the filter fields.
                        LedgerSortOrder.entries.forEach { order ->
                            FilterChip(
                                selected = state.ledgerSortOrder == order,
                                onClick = { onSetSortOrder(order) },
                                label = { Text(order.label) },
                                modifier = Modifier.testTag("transactions_sort_${order.name}"),
                            )
                        }
                        TextButton(onClick = onClearFilters, modifier = Modifier.testTag("transactions_clear_filters")) {
                            // The count comes from the filter state itself, so it covers query,
                            // account, category, flow and period together.
                            Text("Clear filters (${filter.activeFilterCount()})")
                        }
                    }
                }

                // The undo card shows only while the state still holds the last deleted row.
                // `onRestore` is expected to clear that row, which removes the card.
                state.lastDeletedTransaction?.let { deleted ->
                    item {
                        EditorialCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "Deleted ${deleted.details}",
                                    style = MaterialTheme.typography.bodyMedium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f),
                                )
                                TextButton(onClick = onRestore, modifier = Modifier.testTag("transactions_restore")) { Text("Restore") }
                            }
                        }
                    }
                }

                // The summary line shows only while at least one row is selected. Its count is the
                // number of selected ids.
                if (state.selectedTransactionIds.isNotEmpty()) {
                    item {
                        // Rows may be selected under other filters, so the sum reads the whole ledger.
                        val selectedNet = state.allTransactions.filter { it.id in state.selectedTransactionIds }.sumOf { it.netAmount }
                        Text(
                            "${state.selectedTransactionIds.size} selected · ${formatMoney(selectedNet, includeSign = true)}",
                            style = MaterialTheme.typography.titleSmall,
                            modifier = Modifier.testTag("transactions_selection_summary"),
                        )
                    }
                }

                // Row ids are the list keys, so `filteredTransactions` must not contain the same
                // id twice. Each row's callbacks capture its own `tx`.
                items(state.filteredTransactions, key = { it.id }) { tx ->
                    LedgerRowCard(
                        tx = tx,
                        selected = tx.id in state.selectedTransactionIds,
                        onToggleSelection = { onToggleSelection(tx.id) },
                        onRecategorise = { recategorising = tx },
                        onEdit = { editing = tx },
                        onSplit = { splitting = tx },
                        onDelete = { onDelete(tx) },
                    )
                }
            }
        }
    }

    // The dialogs are drawn outside the list. The row picked at click time is the one passed on,
    // even if filters later hide that row.
    recategorising?.let { tx ->
        LockedClassAndAccountDialog(
            tx.className,
            tx.bankClassifier,
            "Re-categorise · ${tx.dateIso}",
            true,
            onDismiss = { recategorising = null },
            onConfirm = { className, bank, learnRule ->
                onUpdateCategory(tx, className, bank, learnRule)
                recategorising = null
            },
        )
    }
    editing?.let { tx ->
        EditTransactionDialog(
            tx = tx,
            onDismiss = { editing = null },
            onConfirm = { edited ->
                onEdit(edited)
                editing = null
            },
        )
    }
    // `onSplit` receives the original row and the amount typed for the new row. Working out the
    // second row is left to the caller.
    splitting?.let { tx ->
        SplitTransactionDialog(
            tx = tx,
            onDismiss = { splitting = null },
            onConfirm = { amount ->
                onSplit(tx, amount)
                splitting = null
            },
        )
    }
}

/**
 * Scrolls sideways so that long chip sets such as all categories or all months never wrap. Each
 * row gets its own scroll state.
 */
@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/**
 * One line per transaction inside a review card. The text takes the leftover width and is cut with
 * an ellipsis, so the signed amount always stays visible at the right end.
 */
@Composable
private fun TxLine(tx: LedgerTransaction) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "${tx.dateIso} · ${LedgerTaxonomy.displayAccountName(tx.bankClassifier)} · ${tx.details}",
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Text(formatMoney(tx.netAmount, includeSign = true), style = tabularAmountStyle.copy(color = MaterialTheme.colorScheme.onSurface))
    }
}

/**
 * One ledger row: a selection checkbox, then title and amount, then date, account and optional
 * balance, then the action buttons. The card only reports clicks; the screen decides which dialog
 * opens.
 */
@Composable
private fun LedgerRowCard(
    tx: LedgerTransaction,
    selected: Boolean,
    onToggleSelection: () -> Unit,
    onRecategorise: () -> Unit,
    onEdit: () -> Unit,
    onSplit: () -> Unit,
    onDelete: () -> Unit,
) {
    // `spec` may be null for a class name the taxonomy doesn't know. In that case the badge is
    // skipped and the label starts with an empty category title, for example " · Misc".
    val spec = LedgerTaxonomy.resolveClass(tx.className)
    EditorialCard(modifier = Modifier.testTag("transactions_row_${tx.id}")) {
        Row(verticalAlignment = Alignment.Top) {
            Checkbox(
                checked = selected,
                onCheckedChange = { onToggleSelection() },
                modifier = Modifier.testTag("transactions_select_${tx.id}"),
            )
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        tx.details,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                    // Tabular digits keep the amounts in line from row to row.
                    Text(formatMoney(tx.netAmount, includeSign = true), style = tabularAmountStyle.copy(color = MaterialTheme.colorScheme.onSurface))
                }
                // The balance part is appended only when the row carries a balance. Otherwise the
                // line ends after the account name.
                Text(
                    "${tx.dateIso} · ${LedgerTaxonomy.displayAccountName(tx.bankClassifier)}${tx.balance?.let { " · Bal ${formatMoney(it)}" } ?: ""}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The re-categorise button takes the leftover width, so the three icon buttons
                    // keep their size.
                    TextButton(onClick = onRecategorise, modifier = Modifier.weight(1f).testTag("transactions_recategorise_${tx.id}")) {
                        if (spec != null) {
                            TaxonomyIconBadge(spec.icon, spec.category.color, size = 18.dp, iconSize = 11.dp)
                            Spacer(Modifier.width(6.dp))
                        }
                        Text(
                            "${spec?.category?.title ?: ""} · ${tx.className}",
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    IconButton(onClick = onEdit, modifier = Modifier.testTag("transactions_edit_${tx.id}")) {
                        Icon(Icons.Outlined.Edit, contentDescription = "Edit")
                    }
                    IconButton(onClick = onSplit, modifier = Modifier.testTag("transactions_split_${tx.id}")) {
                        Icon(Icons.AutoMirrored.Outlined.CallSplit, contentDescription = "Split")
                    }
                    IconButton(onClick = onDelete, modifier = Modifier.testTag("transactions_delete_${tx.id}")) {
                        Icon(Icons.Outlined.Delete, contentDescription = "Delete")
                    }
                }
            }
        }
    }
}

/** Edits date, details and amounts; class and account change through re-categorise. */
@Composable
private fun EditTransactionDialog(
    tx: LedgerTransaction,
    onDismiss: () -> Unit,
    onConfirm: (LedgerTransaction) -> Unit,
) {
    // The fields start from the row's values. They are remembered only while the dialog stays in
    // composition, and clearing `editing` removes it, so the next open starts fresh.
    var dateIso by remember { mutableStateOf(tx.dateIso) }
    var details by remember { mutableStateOf(tx.details) }
    // A zero amount opens as an empty field rather than "0.0".
    var creditText by remember { mutableStateOf(if (tx.credit > 0.0) tx.credit.toString() else "") }
    var debitText by remember { mutableStateOf(if (tx.debit > 0.0) tx.debit.toString() else "") }
    // Parsed again on every change. Empty or unreadable text counts as 0.0, and that 0.0 is also
    // what gets saved.
    val credit = CsvParser.parseAmount(creditText) ?: 0.0
    val debit = CsvParser.parseAmount(debitText) ?: 0.0
    // The same rule as a manual draft: details and one positive amount.
    val valid = details.isNotBlank() && (credit > 0.0 || debit > 0.0)
    // Save trims the details. It stores the date as normalised under strict mode and keeps the
    // row's old date when that result is blank. Only date, details, credit and debit are replaced
    // in the copy; every other field of the row is carried over.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Edit · ${tx.dateIso}", style = MaterialTheme.typography.titleMedium) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(dateIso, { dateIso = it }, label = { Text("Date") }, singleLine = true, modifier = Modifier.testTag("transactions_edit_date"))
                OutlinedTextField(details, { details = it }, label = { Text("Details") }, singleLine = true, modifier = Modifier.testTag("transactions_edit_details"))
                EuroAmountField(creditText, { creditText = it }, "Credit", "transactions_edit_credit", Modifier)
                EuroAmountField(debitText, { debitText = it }, "Debit", "transactions_edit_debit", Modifier)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val date = CsvParser.normalizeDateIso(dateIso, strict = true).ifBlank { tx.dateIso }
                    onConfirm(tx.copy(dateIso = date, details = details.trim(), credit = credit, debit = debit))
                },
                enabled = valid,
                modifier = Modifier.testTag("transactions_edit_confirm"),
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * Asks for the amount of the new row only. There is no enable rule, so empty or unreadable text is
 * sent on as 0.0.
 */
@Composable
private fun SplitTransactionDialog(
    tx: LedgerTransaction,
    onDismiss: () -> Unit,
    onConfirm: (Double) -> Unit,
) {
    var amountText by remember { mutableStateOf("") }
    // The debit is shown when it is positive, and the credit otherwise. The value only feeds the
    // explanatory text.
    val total = if (tx.debit > 0.0) tx.debit else tx.credit
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Split · ${tx.details}", style = MaterialTheme.typography.titleMedium) },
        text = {
            Column {
                Text(
                    "Moves part of ${formatMoney(total)} into a second row; the two add up to the original.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                // The field starts empty every time the dialog opens, because `amountText` is
                // remembered inside the dialog.
                EuroAmountField(amountText, { amountText = it }, "Amount of the new row", "transactions_split_amount", Modifier)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(CsvParser.parseAmount(amountText) ?: 0.0) },
                modifier = Modifier.testTag("transactions_split_confirm"),
            ) { Text("Split") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
