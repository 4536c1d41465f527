package com.example.data

import com.example.domain.SavingsGoal
import kotlinx.coroutines.flow.FlowCollector

internal class SavingsGoalsCollector(
    private val downstream: FlowCollector<List<SavingsGoal>>
) : FlowCollector<List<SavingsGoalEntity>> {
    override suspend fun emit(value: List<SavingsGoalEntity>) {
        // One domain item per entity, in the same order; empty input still emits an empty list.
        val destination = ArrayList<SavingsGoal>(value.size)
        for (item in value) {
            destination.add(item.toDomain())
        }
        downstream.emit(destination)
    }
}
