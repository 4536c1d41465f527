package com.example.domain

/** Savings goal with resolved balance and realism assessment. */
data class EvaluatedSavingsGoal(
    val goal: SavingsGoal,
    val maxAllocatableEur: Double,
    val linkedAccountBalanceEur: Double?,
    val realism: GoalRealismAssessment,
)
