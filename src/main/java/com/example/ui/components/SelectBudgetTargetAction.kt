package com.example.ui.components

import androidx.compose.runtime.MutableState

import com.example.domain.BudgetTarget

// Makes the tapped target the one being edited.
internal class SelectBudgetTargetAction(
    private val item: BudgetTarget,
    private val editingBudget: MutableState<BudgetTarget?>
) : () -> Unit {
    override fun invoke() {
        // Writing the state notifies composables that read editingBudget, so they recompose.
        editingBudget.value = item
    }
}
