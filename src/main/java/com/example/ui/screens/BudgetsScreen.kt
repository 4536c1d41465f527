/*
 * Builds the budgets tab as one lazy list: an optional watch list, the budget targets with an
 * inline editor, a card for adding a budget, the monthly forecast with summary chips and
 * per-category cards, and an optional past-months comparison. All data comes in through
 * SpendlesUiState, and every lasting change goes out through a callback. The screen keeps only UI
 * state: which section, editor, category, class row or sheet is open, plus the text typed into
 * fields. Amount text is parsed with CsvParser.parseAmount on each recomposition. A null result
 * keeps the matching button disabled, so the click handlers can assert non-null.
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.domain.BudgetForecastEngine
import com.example.domain.BudgetTarget
import com.example.domain.CategoryForecastGroup
import com.example.domain.ClassForecastRow
import com.example.domain.CsvParser
import com.example.domain.LedgerCategory
import com.example.domain.formatMoney
import com.example.ui.SpendlesUiState
import com.example.ui.components.BudgetEditorItemContentTypeAt
import com.example.ui.components.BudgetEditorItemContentTypeDefault
import com.example.ui.components.BudgetEditorItemKeyAt
import com.example.ui.components.BudgetTargetRow
import com.example.ui.components.CollapsibleSectionHeader
import com.example.ui.components.EditorialCard
import com.example.ui.components.SelectBudgetTargetAction
import com.example.ui.components.TaxonomyIconBadge
import com.example.ui.theme.tabularAmountStyle

/**
 * Exactly one mode applies at a time; each names one forecast figure.
 */
private enum class ForecastSummarySheetMode {
    /**
     * Declaration order is the order of the summary chips on screen, since the chips are built by
     * iterating entries.
     */
    PLANNED_IN,
    PLANNED_OUT,
    NET_PROFIT
}

/**
 * Renders from state and local flags only. Selections such as the forecast month or past month
 * show as selected only after the caller has changed state in response to the callback. The local
 * flags use remember, so they return to their starting values whenever the screen leaves and
 * re-enters composition.
 */
@Composable
fun BudgetsScreen(
    state: SpendlesUiState,
    onAddCategory: (className: String, budgetIn: Double, budgetOut: Double, isWatched: Boolean) -> Unit,
    onRemoveCategory: (className: String) -> Unit,
    onSetLimit: (className: String, budgetIn: Double, budgetOut: Double, isWatched: Boolean) -> Unit,
    onSetPeriod: (monthYm: String) -> Unit,
    onRenameCategory: (className: String, newClassName: String) -> Unit,
    onMoveAmount: (fromClassName: String, toClassName: String, amountEur: Double) -> Unit,
    onToggleRollover: (className: String) -> Unit,
    onSelectPastMonth: (monthYm: String) -> Unit,
    onSaveClassForecast: (className: String, amountEur: Double) -> Unit,
    onSaveCategoryForecast: (group: CategoryForecastGroup, newTotalEur: Double) -> Unit,
    onResetClassForecast: (className: String) -> Unit,
    onAddForecastSubItem: (className: String, title: String, amountEur: Double) -> Unit,
    onDeleteForecastSubItem: (itemId: Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Holds the budget whose editor is open, or null. It is a MutableState holder rather than a
    // delegated var because the row click action and BudgetEditor both receive it and write to it.
    // A single holder means at most one budget row shows an editor at a time.
    val editingBudget = remember { mutableStateOf<BudgetTarget?>(null) }
    // The watch list and the targets start open and past months start closed. No summary sheet and
    // no forecast category is open at first.
    var alertsExpanded by remember { mutableStateOf(true) }
    var targetsExpanded by remember { mutableStateOf(true) }
    var summaryMode by remember { mutableStateOf<ForecastSummarySheetMode?>(null) }
    // Only one forecast category is open at a time: opening another group's card closes the one
    // before it.
    var expandedCategory by remember { mutableStateOf<LedgerCategory?>(null) }
    var pastExpanded by remember { mutableStateOf(false) }

    // The same list feeds the targets header count, the lazy items, and the set of taken names
    // passed to AddBudgetCard.
    val budgets = state.allBudgets
    // The watch list shows what needs attention: watched classes and any class over its limit.
    val watchAlerts = state.budgetAlerts.filter { it.isWatched || it.isOverBudget }
    // Planned in is the income classes' forecast; transfers and savings (ACCOUNT) are neither in
    // nor out.
    val incomeGroups = state.forecastGroups.filter { it.category == LedgerCategory.PAYMENT }
    // A category that is neither PAYMENT nor an expense category counts in neither planned figure,
    // yet it still gets its own forecast card further down.
    val expenseGroups = state.forecastGroups.filter { it.category.isExpenseCategory }
    // Example: income groups at 2500.0 and 500.0 give plannedIn 3000.0. Expense groups at 1200.0
    // and 1000.0 give plannedOut 2200.0. The Net chip then shows 800.0 formatted with its sign.
    val plannedIn = incomeGroups.sumOf { it.totalEur }
    val plannedOut = expenseGroups.sumOf { it.totalEur }

    // The box centres the list horizontally. The width cap keeps rows at most 840dp wide on
    // tablets and in landscape, while the list still fills the height.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            modifier = Modifier.widthIn(max = 840.dp).fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The title bar is an ordinary lazy item, so it scrolls away with the content instead
            // of staying pinned.
            item {
                StitchTopBar(title = "Budgets", subtitle = "Monthly limits and forecast")
            }

            // ── Watch list ──────────────────────────────────────────────
            if (watchAlerts.isNotEmpty()) {
                // The whole card is left out when no class is watched or over budget, so an empty
                // Watch List header never shows.
                item {
                    EditorialCard {
                        // The tag counts the filtered alerts, watched and over-budget classes
                        // together, not every budget.
                        CollapsibleSectionHeader(
                            title = "Watch List",
                            expanded = alertsExpanded,
                            onToggle = { alertsExpanded = !alertsExpanded },
                            tag = watchAlerts.size.toString(),
                            testTag = "budgets_alerts_toggle",
                        )
                        // Collapsing hides the rows but keeps the header and its count visible.
                        if (alertsExpanded) {
                            watchAlerts.forEach { alert ->
                                Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                    TaxonomyIconBadge(alert.category.icon, alert.category.color)
                                    Text(alert.className, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(start = 10.dp).weight(1f))
                                    // The amount turns red only for an over-budget class. A
                                    // watched class within its limit keeps the normal text colour.
                                    Text(
                                        "${formatMoney(alert.spentOut)} / ${formatMoney(alert.budgetOut)}",
                                        style = tabularAmountStyle,
                                        color = if (alert.isOverBudget) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                                    )
                                }
                                // The ratio is clamped for the bar only. At 1.3 the bar is full
                                // and red, while the text above still shows the real spent amount
                                // and limit.
                                LinearProgressIndicator(
                                    progress = { alert.utilizationRatio.coerceIn(0f, 1f) },
                                    color = if (alert.isOverBudget) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                                )
                            }
                        }
                    }
                }
            }

            // ── Budget targets (the budget editor list) ─────────────────
            item {
                // Unlike the watch list, this header stands on its own in the list rather than
                // inside a card, so each budget below can be its own card and its own lazy item.
                CollapsibleSectionHeader(
                    title = "Budget Targets",
                    expanded = targetsExpanded,
                    onToggle = { targetsExpanded = !targetsExpanded },
                    tag = budgets.size.toString(),
                    testTag = "budgets_targets_toggle",
                )
            }
            // Collapsing drops the budget items, and with them any open editor's typed drafts.
            // editingBudget lives at screen level and keeps its value, so the same editor
            // reappears, reseeded, when the section expands again.
            if (targetsExpanded) {
                // Built from the current budgets on each recomposition. The key lambda below asks
                // it for the key at each index.
                val keyAt = BudgetEditorItemKeyAt({ it.className }, budgets)
                items(
                    count = budgets.size,
                    // Class names are the budgets' primary key, so every key is present and unique.
                    key = { index -> keyAt(index)!! },
                    contentType = BudgetEditorItemContentTypeAt(BudgetEditorItemContentTypeDefault, budgets),
                ) { index ->
                    val item = budgets[index]
                    // Rollover comes from the preferences' set of class names, not from the budget
                    // row, so it is matched by exact class name.
                    val rollsOver = item.className in state.preferences.budgetRolloverClasses
                    EditorialCard {
                        // Only this column is clickable. The editor below is its sibling, so taps
                        // inside the editor's fields and buttons do not reach the row's click
                        // action.
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clickable(onClick = SelectBudgetTargetAction(item, editingBudget))
                                .testTag("budget_row_${item.className}"),
                        ) {
                            BudgetTargetRow(item)
                            if (rollsOver) {
                                Text(
                                    "Unspent budget rolls over",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.padding(start = 14.dp, bottom = 6.dp),
                                )
                            }
                        }
                        // Compared by name, so the editor stays open when the row's values change.
                        if (editingBudget.value?.className == item.className) {
                            // The editor is drawn inside the same card under the row, so opening
                            // it grows this item in place rather than adding a new list item.
                            BudgetEditor(
                                item = item,
                                rollsOver = rollsOver,
                                editingBudget = editingBudget,
                                onSetLimit = onSetLimit,
                                onToggleRollover = onToggleRollover,
                                onRename = onRenameCategory,
                                onMoveAmount = onMoveAmount,
                                onRemove = onRemoveCategory,
                            )
                        }
                    }
                }
            }
            item {
                // Taken names are lowercased here, and AddBudgetCard trims and lowercases the
                // typed name. So an existing "Groceries" blocks " groceries ".
                AddBudgetCard(existing = budgets.map { it.className.lowercase() }.toSet(), onAdd = onAddCategory)
            }

            // ── Monthly forecast ────────────────────────────────────────
            item {
                // The card holds only the month picker and the summary. Each category's forecast
                // follows as its own lazy item below.
                EditorialCard {
                    Text("Monthly Forecast", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A chip is marked from state.selectedForecastMonthYm, so a tap shows as
                        // selected only once onSetPeriod has changed state.
                        state.selectableForecastMonths.forEach { ym ->
                            FilterChip(
                                selected = ym == state.selectedForecastMonthYm,
                                onClick = { onSetPeriod(ym) },
                                label = { Text(BudgetForecastEngine.formatMonthLabel(ym)) },
                                modifier = Modifier.testTag("forecast_month_$ym"),
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each chip's label is computed from the same sums that the open sheet
                        // lists, so the chip and its sheet agree.
                        ForecastSummarySheetMode.entries.forEach { mode ->
                            val figure = when (mode) {
                                ForecastSummarySheetMode.PLANNED_IN -> "In ${formatMoney(plannedIn)}"
                                ForecastSummarySheetMode.PLANNED_OUT -> "Out ${formatMoney(plannedOut)}"
                                // Net is plannedIn minus plannedOut, formatted with its sign. With
                                // 3000.0 in and 2200.0 out it is positive 800.0, and with 2000.0
                                // in it would show as negative 200.0.
                                ForecastSummarySheetMode.NET_PROFIT -> "Net ${formatMoney(plannedIn - plannedOut, includeSign = true)}"
                            }
                            FilterChip(
                                selected = summaryMode == mode,
                                // Tapping the open figure again closes its sheet.
                                onClick = { summaryMode = if (summaryMode == mode) null else mode },
                                label = { Text(figure) },
                                modifier = Modifier.testTag("forecast_summary_${mode.name}"),
                            )
                        }
                    }
                    // At most one sheet shows, directly under the chips, for whichever mode is
                    // open.
                    summaryMode?.let { mode ->
                        Spacer(Modifier.height(8.dp))
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        val lines = when (mode) {
                            // Planned in lists classes, not categories, and skips zero forecasts.
                            // An income group with one class at 2500.0 and one at 0.0 lists only
                            // the first.
                            ForecastSummarySheetMode.PLANNED_IN -> incomeGroups
                                .flatMap { it.classes }
                                .filter { it.amountEur != 0.0 }
                                .map { it.spec.className to it.amountEur }
                            // Planned out lists one line per expense category, and categories with
                            // a zero total are listed too.
                            ForecastSummarySheetMode.PLANNED_OUT -> expenseGroups.map { it.category.title to it.totalEur }
                            // The out figure is negated, so the net sheet reads as a sum of signed
                            // lines: 3000.0 and -2200.0.
                            ForecastSummarySheetMode.NET_PROFIT -> listOf("Planned in" to plannedIn, "Planned out" to -plannedOut)
                        }
                        // Each line is a label-and-amount pair. The label takes the free width and
                        // the amount sits at the right in the tabular style.
                        lines.forEach { (label, amount) ->
                            Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                                Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                                Text(formatMoney(amount), style = tabularAmountStyle)
                            }
                        }
                    }
                }
            }
            // Every forecast group gets a card, including categories counted in neither planned
            // figure. Keying by category keeps each card's remembered text with its group when the
            // groups reorder.
            items(state.forecastGroups, key = { "forecast_${it.category.name}" }) { group ->
                ForecastGroupCard(
                    group = group,
                    expanded = expandedCategory == group.category,
                    onToggle = { expandedCategory = if (expandedCategory == group.category) null else group.category },
                    onSaveCategoryForecast = onSaveCategoryForecast,
                    onSaveClassForecast = onSaveClassForecast,
                    onResetClassForecast = onResetClassForecast,
                    onAddSubItem = onAddForecastSubItem,
                    onDeleteSubItem = onDeleteForecastSubItem,
                )
            }

            // ── Past months: stored budget against actual spend ─────────
            if (state.availablePastBudgetMonths.isNotEmpty()) {
                // The whole card is left out when there is no stored past month to compare.
                item {
                    EditorialCard {
                        // The tag shows the selected past month's label even while the section is
                        // collapsed.
                        CollapsibleSectionHeader(
                            title = "Past Months",
                            expanded = pastExpanded,
                            onToggle = { pastExpanded = !pastExpanded },
                            tag = BudgetForecastEngine.formatMonthLabel(state.selectedPastBudgetMonthYm),
                            testTag = "budgets_past_toggle",
                        )
                        if (pastExpanded) {
                            // A tap only calls onSelectPastMonth. The marked chip and the
                            // comparisons below change once state does.
                            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                state.availablePastBudgetMonths.forEach { ym ->
                                    FilterChip(
                                        selected = ym == state.selectedPastBudgetMonthYm,
                                        onClick = { onSelectPastMonth(ym) },
                                        label = { Text(BudgetForecastEngine.formatMonthLabel(ym)) },
                                        modifier = Modifier.testTag("past_month_$ym"),
                                    )
                                }
                            }
                            // The comparisons are drawn from state exactly as given. The screen
                            // does not filter them by the selected month itself.
                            state.pastMonthComparisons.forEach { group ->
                                Spacer(Modifier.height(10.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    TaxonomyIconBadge(group.category.icon, group.category.color)
                                    Text(group.category.title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(start = 10.dp).weight(1f))
                                    // The category line reads actual spend over the stored budget,
                                    // for example 430.0 / 400.0.
                                    Text("${formatMoney(group.actualTotalEur)} / ${formatMoney(group.storedBudgetTotalEur)}", style = tabularAmountStyle)
                                }
                                group.classes.forEach { row ->
                                    Row(Modifier.fillMaxWidth().padding(start = 34.dp, top = 2.dp)) {
                                        Text(row.spec.className, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                                        // The variance turns red only when actual spend is
                                        // strictly above the stored budget. An exact match or an
                                        // underspend stays neutral, whatever sign varianceEur
                                        // carries.
                                        Text(
                                            formatMoney(row.varianceEur, includeSign = true),
                                            style = tabularAmountStyle,
                                            color = if (row.actualSpentEur > row.storedBudgetEur) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A decimal text field for a euro amount; the screens read it with CsvParser.parseAmount. */
@Composable
internal fun EuroAmountField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    testTag: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    // The decimal keyboard is only a hint. Any typed text still reaches onValueChange, which is
    // why callers parse it and must handle a null result.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = modifier.testTag(testTag),
    )
}

/**
 * Edits one budget inline. Limits and the watch flag are saved together. Rollover switches at
 * once. Rename and move act on the current class name, and remove and close both clear
 * editingBudget.
 */
@Composable
private fun BudgetEditor(
    item: BudgetTarget,
    rollsOver: Boolean,
    editingBudget: MutableState<BudgetTarget?>,
    onSetLimit: (String, Double, Double, Boolean) -> Unit,
    onToggleRollover: (String) -> Unit,
    onRename: (String, String) -> Unit,
    onMoveAmount: (String, String, Double) -> Unit,
    onRemove: (String) -> Unit,
) {
    // The limit and watch drafts are keyed on the whole item, so they reseed whenever the saved
    // values change. After saving an out limit of 150, the field shows budgetOut.toString(), that
    // is "150.0".
    var inText by remember(item) { mutableStateOf(item.budgetIn.toString()) }
    var outText by remember(item) { mutableStateOf(item.budgetOut.toString()) }
    var watched by remember(item) { mutableStateOf(item.isWatched) }
    // The rename and move drafts are keyed only on the class name, so they survive a limit save or
    // a watch change to the same budget.
    var newName by remember(item.className) { mutableStateOf("") }
    var moveTo by remember(item.className) { mutableStateOf("") }
    var moveText by remember(item.className) { mutableStateOf("") }

    Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            EuroAmountField(inText, { inText = it }, "Limit in", "budget_edit_in", Modifier.weight(1f))
            EuroAmountField(outText, { outText = it }, "Limit out", "budget_edit_out", Modifier.weight(1f))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(watched, { watched = it }, modifier = Modifier.testTag("budget_edit_watched"))
            Text("Watch", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            // Parsed on every recomposition. The click lambda captures these values, and the
            // button is enabled only when both are non-null, which is what makes the assertions in
            // onClick hold.
            val budgetIn = CsvParser.parseAmount(inText)
            val budgetOut = CsvParser.parseAmount(outText)
            Button(
                onClick = { onSetLimit(item.className, budgetIn!!, budgetOut!!, watched) },
                enabled = budgetIn != null && budgetOut != null,
                modifier = Modifier.testTag("budget_edit_save"),
            ) { Text("Save limit") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Roll unspent budget over to next month", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            // The switch keeps no local state. It shows rollsOver from preferences and flips only
            // after onToggleRollover has changed them.
            Switch(rollsOver, { onToggleRollover(item.className) }, modifier = Modifier.testTag("budget_edit_rollover"))
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(newName, { newName = it }, label = { Text("New class name") }, singleLine = true, modifier = Modifier.weight(1f).testTag("budget_edit_rename"))
            // The rename sends newName untrimmed, while the button needs it to be non-blank.
            OutlinedButton(
                onClick = {
                    onRename(item.className, newName)
                    // The renamed budget is a new row, so this editor closes.
                    editingBudget.value = null
                },
                enabled = newName.isNotBlank(),
                modifier = Modifier.testTag("budget_edit_rename_button"),
            ) { Text("Rename") }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(moveTo, { moveTo = it }, label = { Text("Move to class") }, singleLine = true, modifier = Modifier.weight(1f).testTag("budget_move_to"))
            EuroAmountField(moveText, { moveText = it }, "Amount", "budget_move_amount", Modifier.weight(1f))
        }
        // The move sends the trimmed target name. Whether that class exists is left to
        // onMoveAmount. The button needs both a non-blank target and a parseable amount.
        val moveAmount = CsvParser.parseAmount(moveText)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { onMoveAmount(item.className, moveTo.trim(), moveAmount!!) },
                enabled = moveTo.isNotBlank() && moveAmount != null,
                modifier = Modifier.testTag("budget_move_button"),
            ) { Text("Move amount") }
            // Removing also clears editingBudget, so the editor does not stay open for a row that
            // is gone.
            TextButton(
                onClick = {
                    onRemove(item.className)
                    editingBudget.value = null
                },
                modifier = Modifier.testTag("budget_edit_remove"),
            ) { Text("Remove", color = MaterialTheme.colorScheme.error) }
            // Close only clears the shared holder. Any unsaved drafts are dropped when the editor
            // leaves composition.
            TextButton(onClick = { editingBudget.value = null }, modifier = Modifier.testTag("budget_edit_close")) { Text("Close") }
        }
    }
}

/**
 * Adds a budget with only an out limit: onAdd always receives 0.0 for the in limit and false for
 * watched.
 */
@Composable
private fun AddBudgetCard(
    existing: Set<String>,
    onAdd: (String, Double, Double, Boolean) -> Unit,
) {
    var className by remember { mutableStateOf("") }
    var outText by remember { mutableStateOf("") }
    // A null parse keeps the button disabled, so the assertion in its onClick holds.
    val budgetOut = CsvParser.parseAmount(outText)
    // saveBudget writes over a budget with the same name, so a taken name cannot be added here.
    val taken = className.trim().lowercase() in existing
    EditorialCard {
        Text("Add Budget", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                className,
                { className = it },
                label = { Text(if (taken) "Already budgeted" else "Class") },
                isError = taken,
                singleLine = true,
                modifier = Modifier.weight(1f).testTag("budget_add_class"),
            )
            EuroAmountField(outText, { outText = it }, "Limit out", "budget_add_out", Modifier.weight(1f))
        }
        // Both fields are cleared right after onAdd, without waiting for state to confirm the new
        // budget.
        Button(
            onClick = {
                onAdd(className.trim(), 0.0, budgetOut!!, false)
                className = ""
                outText = ""
            },
            enabled = className.isNotBlank() && !taken && budgetOut != null,
            modifier = Modifier.padding(top = 8.dp).testTag("budget_add_button"),
        ) { Text("Add budget") }
    }
}

/**
 * One card per forecast category. The header shows the group total. When open, it offers a
 * category total to spread across its classes and one expandable row per class.
 */
@Composable
private fun ForecastGroupCard(
    group: CategoryForecastGroup,
    expanded: Boolean,
    onToggle: () -> Unit,
    onSaveCategoryForecast: (CategoryForecastGroup, Double) -> Unit,
    onSaveClassForecast: (String, Double) -> Unit,
    onResetClassForecast: (String) -> Unit,
    onAddSubItem: (String, String, Double) -> Unit,
    onDeleteSubItem: (Long) -> Unit,
) {
    // The total draft reseeds whenever group.totalEur changes, for example after a Spread or a
    // class save changes the sum. Any unsaved edit is then replaced.
    var totalText by remember(group.totalEur) { mutableStateOf(group.totalEur.toString()) }
    // At most one class row per card is open. Tapping the open row closes it.
    var openClass by remember { mutableStateOf<String?>(null) }
    EditorialCard {
        CollapsibleSectionHeader(
            title = group.category.title,
            expanded = expanded,
            onToggle = onToggle,
            tag = formatMoney(group.totalEur),
            testTag = "forecast_group_${group.category.name}",
        )
        if (expanded) {
            // The three-month average is shown beside the editable total as a reference only;
            // nothing here uses it in a calculation.
            Text(
                "3-month average ${formatMoney(group.threeMonthAvgTotalEur)}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                EuroAmountField(totalText, { totalText = it }, "Category total", "forecast_group_${group.category.name}_total", Modifier.weight(1f))
                val total = CsvParser.parseAmount(totalText)
                // Sends the whole group with the new total. How that total is shared among the
                // group's classes is left to onSaveCategoryForecast.
                OutlinedButton(
                    onClick = { onSaveCategoryForecast(group, total!!) },
                    enabled = total != null,
                    modifier = Modifier.testTag("forecast_group_${group.category.name}_save"),
                ) { Text("Spread") }
            }
            group.classes.forEach { row ->
                ForecastClassRow(
                    row = row,
                    open = openClass == row.spec.className,
                    onToggle = { openClass = if (openClass == row.spec.className) null else row.spec.className },
                    onSave = onSaveClassForecast,
                    onReset = onResetClassForecast,
                    onAddSubItem = onAddSubItem,
                    onDeleteSubItem = onDeleteSubItem,
                )
            }
        }
    }
}

/**
 * Draws one class's summary line and, when open, its forecast editor, its reset button, its
 * sub-items and a form to add an item.
 */
@Composable
private fun ForecastClassRow(
    row: ClassForecastRow,
    open: Boolean,
    onToggle: () -> Unit,
    onSave: (String, Double) -> Unit,
    onReset: (String) -> Unit,
    onAddSubItem: (String, String, Double) -> Unit,
    onDeleteSubItem: (Long) -> Unit,
) {
    val name = row.spec.className
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onToggle).testTag("forecast_class_$name").padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TaxonomyIconBadge(row.spec.icon, row.spec.category.color, size = 22.dp, iconSize = 12.dp)
        Column(Modifier.padding(start = 10.dp).weight(1f)) {
            Text(name, style = MaterialTheme.typography.bodyMedium)
            // The source label tells how the current amount was set; the label text itself comes
            // from row.source.
            Text(row.source.label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Text(formatMoney(row.amountEur), style = tabularAmountStyle)
    }
    // Returning here, before the remember calls, removes the drafts below from composition when
    // the row closes. Reopening starts from the saved amount with empty item fields.
    if (!open) return
    // The amount draft reseeds whenever the saved amountEur changes, for example after Save or
    // Reset.
    var amountText by remember(row.amountEur) { mutableStateOf(row.amountEur.toString()) }
    var itemTitle by remember { mutableStateOf("") }
    var itemAmountText by remember { mutableStateOf("") }
    Column(Modifier.padding(start = 32.dp, bottom = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            EuroAmountField(amountText, { amountText = it }, "Forecast", "forecast_class_${name}_amount", Modifier.weight(1f))
            val amount = CsvParser.parseAmount(amountText)
            OutlinedButton(
                onClick = { onSave(name, amount!!) },
                enabled = amount != null,
                modifier = Modifier.testTag("forecast_class_${name}_save"),
            ) { Text("Save") }
        }
        // The button shows the average the reset will fall back to, so the target value is visible
        // before tapping.
        TextButton(onClick = { onReset(name) }, modifier = Modifier.testTag("forecast_class_${name}_reset")) {
            Text("Reset to 3-month average (${formatMoney(row.threeMonthAvgEur)})")
        }
        // Delete passes only the sub-item id. The list changes once row.sublistItems does.
        row.sublistItems.forEach { sub ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(sub.title, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                Text(formatMoney(sub.amountEur), style = tabularAmountStyle)
                IconButton(onClick = { onDeleteSubItem(sub.id) }, modifier = Modifier.testTag("forecast_subitem_${sub.id}_delete")) {
                    Icon(Icons.Outlined.Delete, contentDescription = "Delete ${sub.title}")
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(itemTitle, { itemTitle = it }, label = { Text("Item") }, singleLine = true, modifier = Modifier.weight(1f).testTag("forecast_class_${name}_item_title"))
            EuroAmountField(itemAmountText, { itemAmountText = it }, "Amount", "forecast_class_${name}_item_amount", Modifier.weight(1f))
        }
        OutlinedButton(
            onClick = {
                // An unreadable amount goes through as 0.0, so the view model's own check explains
                // what is missing.
                val amount = CsvParser.parseAmount(itemAmountText) ?: 0.0
                onAddSubItem(name, itemTitle, amount)
                if (itemTitle.isNotBlank() && amount > 0.0) {
                    // The fields are cleared only when the title is non-blank and the amount
                    // positive. Otherwise the typed text stays, so the user can correct it and try
                    // again.
                    itemTitle = ""
                    itemAmountText = ""
                }
            },
            modifier = Modifier.testTag("forecast_class_${name}_item_add"),
        ) { Text("Add item") }
    }
}
