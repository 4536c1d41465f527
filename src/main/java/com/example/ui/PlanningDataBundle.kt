/*
 * Wraps monthly budgets, their sub-items and savings goals in the view model's PlanningDataBundle.
 * The subItems parameter fills the monthlyBudgetItems field.
 */
package com.example.ui

import com.example.domain.MonthlyBudgetRecord
import com.example.domain.MonthlyBudgetSubItem
import com.example.domain.SavingsGoal

internal fun planningDataBundle(
    monthlyBudgets: List<MonthlyBudgetRecord>,
    subItems: List<MonthlyBudgetSubItem>,
    goals: List<SavingsGoal>,
): SpendlesViewModel.PlanningDataBundle = SpendlesViewModel.PlanningDataBundle(
    monthlyBudgets = monthlyBudgets,
    monthlyBudgetItems = subItems,
    savingsGoals = goals,
)
