/*
 * Adapts an entity list flow: each collect call collects upstream through SavingsGoalsCollector,
 * which converts every list before the caller sees it.
 */
package com.example.data

import com.example.domain.SavingsGoal
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SavingsGoalsFlow(
    private val upstream: Flow<List<SavingsGoalEntity>>
) : Flow<List<SavingsGoal>> {
    override suspend fun collect(collector: FlowCollector<List<SavingsGoal>>) {
        upstream.collect(SavingsGoalsCollector(collector))
    }
}
