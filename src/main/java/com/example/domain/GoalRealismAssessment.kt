/*
 * Result record for one goal: percent score, tier, text labels, buffer flag and monthsToReach,
 * which may be null.
 */
package com.example.domain

data class GoalRealismAssessment(
    val scorePercent: Int,
    val tier: GoalRealismTier,
    val estimatedCompletionLabel: String,
    val monthsToReach: Int?,
    val summaryDetail: String,
    val safeAgainstBuffer: Boolean,
)
