package com.example.domain

/**
 * Purpose-driven savings target.
 */
data class SavingsGoal(
    val id: Long = 0,
    val title: String,
    val targetAmountEur: Double,
    /** Amount earmarked toward this purpose. */
    val allocatedAmountEur: Double = 0.0,
    /** Linked account identifier, or empty when not tied to a specific source. */
    val linkedAccountClassifier: String = "",
    /** Product or shop URLs related to this goal. */
    val productLinks: List<String> = emptyList(),
    /** URI string for a user-chosen reference image. */
    val customImageUri: String = "",
    /** Target year-month, empty when not set. */
    val targetDateYm: String = "",
    val notes: String = "",
    val isCompleted: Boolean = false,
    val completedEpochMs: Long? = null,
    /** Cumulative amount of this goal which has been spent. */
    val spentAmountEur: Double = 0.0,

    val createdEpochMs: Long = 0L,
) {
    /**
     * Zero or negative target gives 0 instead of dividing by zero; over-allocation is clamped to
     * full, e.g. 150 of 100 gives 1.0.
     */
    val progressRatio: Float
        get() =
            if (targetAmountEur <= 0.0) 0f
            else (allocatedAmountEur / targetAmountEur).toFloat().coerceIn(0f, 1f)

    /**
     * Never negative: target 100 with 120 allocated reports 0.0 rather than -20.0.
     */
    val remainingNeededEur: Double
        get() = (targetAmountEur - allocatedAmountEur).coerceAtLeast(0.0)

    /** Allocation reaches the target within a one-cent tolerance. */
    val isReadyToSpend: Boolean
        get() =
            !isCompleted && targetAmountEur > 0.0 && allocatedAmountEur >= targetAmountEur - 0.01
}
