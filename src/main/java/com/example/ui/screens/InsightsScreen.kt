/*
 * Renders the insights screen as one centred, width-capped lazy list: a top bar, a collapsible
 * list of insight cards taken from the UI state, and a collapsible card of per-year ledger
 * figures. The income, expense and profit figures come from a fixed list of annual rows at the end
 * of the file. The per-category totals are summed from the taxonomy's annual history. Three
 * remembered local values (the selected year and two expanded flags) decide what is shown. Tapping
 * a year chip changes the year, which picks a new summary row and recomputes the category totals.
 * InsightItemCard styles each card by its severity, and AnnualKpiBox draws one labelled figure.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.TrendingUp
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.domain.InsightCardModel
import com.example.domain.InsightSeverity
import com.example.domain.LedgerCategory
import com.example.domain.LedgerTaxonomy
import com.example.domain.formatMoney
import com.example.ui.SpendlesUiState
import com.example.ui.components.CollapsibleSectionHeader
import com.example.ui.components.EditorialCard
import com.example.ui.components.TaxonomyIconBadge
import com.example.ui.theme.editorialFigureStyle
import com.example.ui.theme.tabularAmountStyle

@Composable
fun InsightsScreen(
    state: SpendlesUiState,
    modifier: Modifier = Modifier,
) {
    // The start year must match a year in historicalAnnualLedger, because the lookup below uses
    // first and throws when no row matches. The chips can only set years taken from that list, so
    // the lookup stays valid while the initial value does.
    var selectedYear by remember { mutableIntStateOf(2026) }
    // Both flags are plain remembered state, so they reset to expanded whenever this composable
    // leaves the composition and comes back.
    var insightsExpanded by remember { mutableStateOf(true) }
    var historyExpanded by remember { mutableStateOf(true) }

    // Re-evaluated on every recomposition. It is a linear scan over the nine fixed rows, which the
    // three KPI boxes below read from.
    val yearSummary = historicalAnnualLedger.first { it.year == selectedYear }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The width cap together with the Box's TopCenter alignment keeps the list centred on wide
        // screens. Below 840dp it fills the width.
        LazyColumn(
            modifier = Modifier
                .widthIn(max = 840.dp)
                .fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
        item {
            StitchTopBar(
                title = "Insights",
                subtitle = "Spending trends and annual ledger",
            )
        }

        // ── Insight highlights ──────────────────────────────────────
        // Hidden when there are no insights.
        if (state.insights.isNotEmpty()) {
            // The tag shows the count of all insights. It stays visible while the list is
            // collapsed, so the count can be seen without expanding.
            item {
                CollapsibleSectionHeader(
                    title = "Highlights",
                    expanded = insightsExpanded,
                    onToggle = { insightsExpanded = !insightsExpanded },
                    tag = state.insights.size.toString(),
                    testTag = "insights_highlights_toggle",
                )
            }
            if (insightsExpanded) {
                // Each insight's id serves as the lazy item key, and LazyColumn requires keys to
                // be unique. Two insights with the same id would fail at composition rather than
                // render twice.
                items(state.insights, key = { it.id }) { insight ->
                    InsightItemCard(insight = insight)
                }
            }
        }

        // ── Multi-year ledger history ───────────────────────────────
        item {
            // The whole history section is a single lazy item. Its chips, KPI row and category
            // rows all compose together and do not scroll lazily.
            EditorialCard {
                CollapsibleSectionHeader(
                    title = "Multi-Year Ledger History",
                    expanded = historyExpanded,
                    onToggle = { historyExpanded = !historyExpanded },
                    tag = selectedYear.toString(),
                    testTag = "insights_history_toggle",
                )
                // Only the body below the header is animated. The header stays visible so the
                // section can be expanded again.
                AnimatedVisibility(visible = historyExpanded) {
                    Column(modifier = Modifier.padding(top = 8.dp)) {
                        // The chip row scrolls horizontally, so every year stays reachable on
                        // narrow widths without wrapping.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Chips follow list order, oldest year first. The label for the year
                            // 2027 gets a "(Plan)" suffix, and every other year shows just its
                            // number.
                            historicalAnnualLedger.forEach { row ->
                                FilterChip(
                                    selected = selectedYear == row.year,
                                    onClick = { selectedYear = row.year },
                                    label = { Text(if (row.year == 2027) "2027 (Plan)" else row.year.toString()) },
                                )
                            }
                        }

                        Spacer(Modifier.height(12.dp))
                        // Each of the three boxes takes weight 1f, so they split the row width
                        // equally after the 10dp gaps.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            AnnualKpiBox(
                                label = "Income",
                                value = formatMoney(yearSummary.income),
                                valueColor = MaterialTheme.colorScheme.onSurface,
                                modifier = Modifier.weight(1f),
                            )
                            AnnualKpiBox(
                                label = "Expenses",
                                value = formatMoney(yearSummary.expenses),
                                valueColor = MaterialTheme.colorScheme.onSurface,
                                modifier = Modifier.weight(1f),
                            )
                            // Profit is formatted with an explicit sign. Its colour switches to
                            // the theme error colour only when it is below zero, so a profit of
                            // exactly zero stays in the normal colour.
                            AnnualKpiBox(
                                label = "Net Profit",
                                value = formatMoney(yearSummary.profit, includeSign = true),
                                valueColor = if (yearSummary.profit >= 0) {
                                    MaterialTheme.colorScheme.onSurface
                                } else {
                                    MaterialTheme.colorScheme.error
                                },
                                modifier = Modifier.weight(1f),
                            )
                        }

                        Spacer(Modifier.height(14.dp))
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "$selectedYear Category Totals",
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(8.dp))

                        // Keyed on selectedYear, so the sums are recomputed only when the year
                        // changes, not on every recomposition of this card.
                        val categoryTotals = remember(selectedYear) {
                            // For each category, this sums its classes' history value for the
                            // selected year, and a missing year counts as 0.0. For example,
                            // classes holding 120.0 and no entry give 120.0. Categories whose sum
                            // is exactly 0.0 are then dropped. Rows keep the declaration order of
                            // LedgerCategory.entries.
                            LedgerCategory.entries
                                .map { category ->
                                    category to LedgerTaxonomy.classesForCategory(category).sumOf { spec ->
                                        spec.annualHistory[selectedYear] ?: 0.0
                                    }
                                }
                                .filter { it.second != 0.0 }
                        }

                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // If every category sums to zero for the chosen year, this column is
                            // empty and only the heading above it remains.
                            categoryTotals.forEach { (category, total) ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        TaxonomyIconBadge(
                                            category.icon,
                                            category.color,
                                            size = 24.dp,
                                            iconSize = 14.dp,
                                        )
                                        Spacer(Modifier.width(8.dp))
                                        Text(
                                            category.title,
                                            style = MaterialTheme.typography.bodyMedium,
                                        )
                                    }
                                    // The tabular style keeps digit widths equal across rows.
                                    // Copying in the bodyMedium size makes the amounts match the
                                    // category titles beside them.
                                    Text(
                                        formatMoney(total),
                                        style = tabularAmountStyle.copy(fontSize = MaterialTheme.typography.bodyMedium.fontSize),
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

/**
 * Single insight card.
 *
 * All cards share the neutral surface/outline; only WARNING
 * differentiates (error container).
 */
@Composable
internal fun InsightItemCard(insight: InsightCardModel) {
    // Only WARNING changes the colours. POSITIVE and INFO share the neutral colours and differ
    // only by icon.
    val isWarning = insight.severity == InsightSeverity.WARNING

    val containerColor = if (isWarning) MaterialTheme.colorScheme.errorContainer
                         else MaterialTheme.colorScheme.surface
    val contentColor   = if (isWarning) MaterialTheme.colorScheme.onErrorContainer
                         else MaterialTheme.colorScheme.onSurface
    // The warning border uses the error colour at 45% alpha, so it reads softer than a full error
    // outline.
    val borderColor    = if (isWarning) MaterialTheme.colorScheme.error.copy(alpha = 0.45f)
                         else MaterialTheme.colorScheme.outlineVariant

    // The when has no else branch, so adding a new InsightSeverity value will not compile until it
    // is given an icon here.
    val icon = when (insight.severity) {
        InsightSeverity.WARNING  -> Icons.Outlined.WarningAmber
        InsightSeverity.POSITIVE -> Icons.AutoMirrored.Outlined.TrendingUp
        InsightSeverity.INFO     -> Icons.Outlined.Info
    }

    // The container and border colours chosen above are passed into EditorialCard. The content
    // colour is applied separately to the icon, title and headline below.
    EditorialCard(
        containerColor = containerColor,
        borderColor = borderColor,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = contentColor,
                    modifier = Modifier.size(17.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = insight.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = contentColor,
                )
            }
            // The category tag always uses neutral surface colours, even on a warning card, so it
            // looks the same on every severity.
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
                border = BorderStroke(0.75.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                Text(
                    text = insight.categoryTag,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                )
            }
        }

        Spacer(Modifier.height(6.dp))
        // The headline borrows the titleLarge size but keeps the editorial figure style's other
        // settings, tinted with the severity content colour.
        Text(
            text = insight.metricHeadline,
            style = editorialFigureStyle.copy(
                color = contentColor,
                fontSize = MaterialTheme.typography.titleLarge.fontSize,
            ),
        )
        Spacer(Modifier.height(4.dp))
        // On warning cards the detail uses the error content colour at 85% alpha. Other cards use
        // the standard muted variant colour.
        Text(
            text = insight.detail,
            style = MaterialTheme.typography.bodySmall,
            color = if (isWarning) contentColor.copy(alpha = 0.85f)
                    else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Takes an already formatted value string and a colour, so the caller decides the sign, the
 * currency formatting and the colour for negative values.
 */
@Composable
private fun AnnualKpiBox(
    label: String,
    value: String,
    valueColor: Color,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes on the Surface, so the weight set in the parent Row sizes the
    // whole box.
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
        border = BorderStroke(0.75.dp, MaterialTheme.colorScheme.outlineVariant),
        modifier = modifier,
    ) {
        Column(modifier = Modifier.padding(10.dp)) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(2.dp))
            // Values are drawn bold in the tabular style at titleSmall size, so figures in the
            // three boxes line up digit for digit.
            Text(
                text = value,
                style = tabularAmountStyle.copy(
                    color = valueColor,
                    fontSize = MaterialTheme.typography.titleSmall.fontSize,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }
    }
}

/**
 * Nine fixed rows in ascending year order, and that order is the chip order. In each row the last
 * figure equals the second minus the third; for example, 41723.64 minus 42530.44 gives -806.80.
 * The screen shows the stored value and never recomputes it, so editing one figure means updating
 * the last one too.
 */
private val historicalAnnualLedger = listOf(
    AnnualSummaryRow(2019, 41723.64, 42530.44, -806.80),
    AnnualSummaryRow(2020, 40455.93, 35966.27, 4489.66),
    AnnualSummaryRow(2021, 41224.71, 39856.74, 1367.97),
    AnnualSummaryRow(2022, 53626.69, 54705.16, -1078.47),
    AnnualSummaryRow(2023, 59784.46, 58034.99, 1749.47),
    AnnualSummaryRow(2024, 58074.11, 57819.30, 254.81),
    AnnualSummaryRow(2025, 113623.70, 112277.17, 1346.53),
    AnnualSummaryRow(2026, 92674.07, 75521.66, 17152.41),
    AnnualSummaryRow(2027, 81600.00, 52250.03, 29349.97),
)
