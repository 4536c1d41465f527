/*
 * Adapts an entity list flow: each collect call starts a new upstream collection through
 * MonthlyBudgetSubItemsCollector, which converts every list before it reaches the caller.
 */
package com.example.data

import com.example.domain.MonthlyBudgetSubItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MonthlyBudgetSubItemsFlow(
    private val upstream: Flow<List<MonthlyBudgetItemEntity>>
) : Flow<List<MonthlyBudgetSubItem>> {
    override suspend fun collect(collector: FlowCollector<List<MonthlyBudgetSubItem>>) {
        upstream.collect(MonthlyBudgetSubItemsCollector(collector))
    }
}
