package com.example.data

import com.example.domain.MonthlyBudgetSubItem
import kotlinx.coroutines.flow.FlowCollector

internal class MonthlyBudgetSubItemsCollector(
    private val downstream: FlowCollector<List<MonthlyBudgetSubItem>>
) : FlowCollector<List<MonthlyBudgetItemEntity>> {
    override suspend fun emit(value: List<MonthlyBudgetItemEntity>) {
        // Sized to the input, so an empty list still emits an empty list.
        val destination = ArrayList<MonthlyBudgetSubItem>(value.size)
        for (item in value) {
            destination.add(item.toDomain())
        }
        downstream.emit(destination)
    }
}
