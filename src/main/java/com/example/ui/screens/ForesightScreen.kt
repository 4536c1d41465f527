package com.example.ui.screens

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.domain.BudgetForecastEngine
import com.example.domain.CsvParser
import com.example.domain.ForesightPlannedExpense
import com.example.domain.formatMoney
import com.example.ui.SpendlesUiState
import com.example.ui.components.CollapsibleSectionHeader
import com.example.ui.components.EditorialCard
import com.example.ui.components.ForesightProjectionChart
import com.example.ui.theme.tabularAmountStyle

@Composable
fun ForesightScreen(
    state: SpendlesUiState,
    onAddPlannedExpense: (title: String, className: String, targetMonthYm: String, amount: Double, isRecurring: Boolean) -> Unit,
    onRemovePlannedExpense: (id: Long) -> Unit,
    onUpdatePlannedExpenseAmount: (id: Long, amount: Double) -> Unit,
    onSaveAssumptions: (income: Double, expenses: Double, safetyBuffer: Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    val prefs = state.preferences
    val projections = state.foresightProjections
    var monthsExpanded by remember { mutableStateOf(false) }
    var plannedExpanded by remember { mutableStateOf(true) }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            modifier = Modifier.widthIn(max = 840.dp).fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                StitchTopBar(title = "Foresight", subtitle = "12-month cash projection")
            }

            // ── Projection chart ────────────────────────────────────────
            item {
                EditorialCard(modifier = Modifier.testTag("foresight_chart_card")) {
                    if (projections.isEmpty()) {
                        Text("No projection yet", style = MaterialTheme.typography.bodyMedium)
                    } else {
                        ForesightProjectionChart(projections, prefs.safetyBufferEur)
                        Spacer(Modifier.height(8.dp))
                        val lowest = projections.minBy { it.endingBalance }
                        val belowBuffer = projections.count { it.belowSafetyBuffer }
                        Text(
                            "Lowest balance ${formatMoney(lowest.endingBalance)} in ${lowest.monthLabel} · " +
                                "buffer ${formatMoney(prefs.safetyBufferEur)}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        if (belowBuffer > 0) {
                            Text(
                                "$belowBuffer month(s) below the safety buffer",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                }
            }

            // ── Month by month ──────────────────────────────────────────
            if (projections.isNotEmpty()) {
                item {
                    EditorialCard {
                        CollapsibleSectionHeader(
                            title = "Month by Month",
                            expanded = monthsExpanded,
                            onToggle = { monthsExpanded = !monthsExpanded },
                            tag = projections.size.toString(),
                            testTag = "foresight_months_toggle",
                        )
                        if (monthsExpanded) {
                            projections.forEach { month ->
                                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text(month.monthLabel, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                                    Text(
                                        formatMoney(month.netChange, includeSign = true),
                                        style = tabularAmountStyle,
                                        modifier = Modifier.padding(end = 12.dp),
                                    )
                                    Text(
                                        formatMoney(month.endingBalance),
                                        style = tabularAmountStyle,
                                        color = if (month.belowSafetyBuffer) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // ── Planned expenses ────────────────────────────────────────
            item {
                CollapsibleSectionHeader(
                    title = "Planned Expenses",
                    expanded = plannedExpanded,
                    onToggle = { plannedExpanded = !plannedExpanded },
                    tag = state.foresightPlannedExpenses.size.toString(),
                    testTag = "foresight_planned_toggle",
                )
            }
            if (plannedExpanded) {
                items(state.foresightPlannedExpenses, key = { it.id }) { expense ->
                    PlannedExpenseRow(expense, onRemovePlannedExpense, onUpdatePlannedExpenseAmount)
                }
            }
            item {
                AddPlannedExpenseCard(
                    defaultMonthYm = projections.firstOrNull()?.monthYm ?: BudgetForecastEngine.currentYearMonth(),
                    onAdd = onAddPlannedExpense,
                )
            }

            // ── Assumptions ─────────────────────────────────────────────
            item {
                // Keyed on the stored values, so the fields show what was saved once it lands.
                var incomeText by remember(prefs.foresightIncomeOverride) { mutableStateOf(prefs.foresightIncomeOverride.toString()) }
                var expensesText by remember(prefs.foresightBaselineExpensesOverride) { mutableStateOf(prefs.foresightBaselineExpensesOverride.toString()) }
                var bufferText by remember(prefs.safetyBufferEur) { mutableStateOf(prefs.safetyBufferEur.toString()) }
                EditorialCard {
                    Text("Assumptions", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    EuroAmountField(incomeText, { incomeText = it }, "Monthly income", "foresight_income")
                    EuroAmountField(expensesText, { expensesText = it }, "Baseline monthly expenses", "foresight_expenses")
                    EuroAmountField(bufferText, { bufferText = it }, "Safety buffer", "foresight_buffer")
                    Spacer(Modifier.height(8.dp))
                    val income = CsvParser.parseAmount(incomeText)
                    val expenses = CsvParser.parseAmount(expensesText)
                    val buffer = CsvParser.parseAmount(bufferText)
                    Button(
                        onClick = { onSaveAssumptions(income!!, expenses!!, buffer!!) },
                        enabled = income != null && expenses != null && buffer != null,
                        modifier = Modifier.testTag("foresight_assumptions_save"),
                    ) { Text("Save assumptions") }
                }
            }
        }
    }
}

@Composable
private fun PlannedExpenseRow(
    expense: ForesightPlannedExpense,
    onRemove: (Long) -> Unit,
    onUpdateAmount: (Long, Double) -> Unit,
) {
    var amountText by remember(expense.id, expense.amount) { mutableStateOf(expense.amount.toString()) }
    EditorialCard(modifier = Modifier.testTag("foresight_expense_${expense.id}")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(expense.title, style = MaterialTheme.typography.titleSmall)
                Text(
                    "${expense.className} · ${BudgetForecastEngine.formatMonthLabel(expense.targetMonthYm)} · " +
                        if (expense.isRecurringMonthly) "Monthly" else "One-off",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(formatMoney(expense.amount), style = tabularAmountStyle)
            IconButton(onClick = { onRemove(expense.id) }, modifier = Modifier.testTag("foresight_expense_${expense.id}_delete")) {
                Icon(Icons.Outlined.Delete, contentDescription = "Remove ${expense.title}")
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            EuroAmountField(amountText, { amountText = it }, "Amount", "foresight_expense_${expense.id}_amount", Modifier.weight(1f))
            val amount = CsvParser.parseAmount(amountText)
            OutlinedButton(
                onClick = { onUpdateAmount(expense.id, amount!!) },
                enabled = amount != null && amount != expense.amount,
                modifier = Modifier.testTag("foresight_expense_${expense.id}_update"),
            ) { Text("Update") }
        }
    }
}

@Composable
private fun AddPlannedExpenseCard(
    defaultMonthYm: String,
    onAdd: (title: String, className: String, targetMonthYm: String, amount: Double, isRecurring: Boolean) -> Unit,
) {
    var title by remember { mutableStateOf("") }
    var className by remember { mutableStateOf("Travel") }
    var monthYm by remember(defaultMonthYm) { mutableStateOf(defaultMonthYm) }
    var amountText by remember { mutableStateOf("") }
    var recurring by remember { mutableStateOf(false) }
    EditorialCard {
        Text("Add Planned Expense", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(title, { title = it }, label = { Text("Title") }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("foresight_add_title"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(className, { className = it }, label = { Text("Class") }, singleLine = true, modifier = Modifier.weight(1f).testTag("foresight_add_class"))
            OutlinedTextField(monthYm, { monthYm = it }, label = { Text("Month (yyyy-MM)") }, singleLine = true, modifier = Modifier.weight(1f).testTag("foresight_add_month"))
        }
        EuroAmountField(amountText, { amountText = it }, "Amount", "foresight_add_amount")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(recurring, { recurring = it }, modifier = Modifier.testTag("foresight_add_recurring"))
            Text("Repeats every month", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            Button(
                onClick = {
                    // An unreadable amount goes through as 0.0, so the view model's own check
                    // explains what is missing.
                    val amount = CsvParser.parseAmount(amountText) ?: 0.0
                    // ForesightEngine compares "yyyy-MM" text, so "2027-5" goes on as "2027-05".
                    onAdd(title, className.trim(), monthYm.trim().replace(Regex("^(\\d{4})-(\\d)$"), "$1-0$2"), amount, recurring)
                    if (title.isNotBlank() && amount > 0.0) {
                        title = ""
                        amountText = ""
                    }
                },
                modifier = Modifier.testTag("foresight_add_button"),
            ) { Text("Add") }
        }
    }
}
