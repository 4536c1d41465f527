package com.example.data

import com.example.domain.SavingsGoal

/**
 * Stored form of a savings goal.
 */
data class SavingsGoalEntity(
    val id: Long = 0,
    val title: String,
    val targetAmountEur: Double,
    val allocatedAmountEur: Double = 0.0,
    /** Classifier of the linked account, or empty when none is linked. */
    val linkedAccountClassifier: String = "",
    /** Newline-separated product links. */
    val productLinksJoined: String = "",
    val customImageUri: String = "",
    val targetDateYm: String = "",
    val notes: String = "",
    val isCompleted: Boolean = false,
    val completedEpochMs: Long? = null,
    val spentAmountEur: Double = 0.0,
    val createdEpochMs: Long = System.currentTimeMillis(),
) {
    /**
     * Copies every field across unchanged, except the joined links, which become a list.
     */
    fun toDomain(): SavingsGoal {
        // Trimming and dropping blank pieces means an empty string gives an empty list, and stray
        // blank lines or spaces disappear. For example, "a", an empty line and " b" yield ["a",
        // "b"].
        val parts =
            productLinksJoined
                .split('\n')
                .map { it.trim() }
                .filter { it.isNotBlank() }
        return SavingsGoal(
            id = id,
            title = title,
            targetAmountEur = targetAmountEur,
            allocatedAmountEur = allocatedAmountEur,
            linkedAccountClassifier = linkedAccountClassifier,
            productLinks = parts,
            customImageUri = customImageUri,
            targetDateYm = targetDateYm,
            notes = notes,
            isCompleted = isCompleted,
            completedEpochMs = completedEpochMs,
            spentAmountEur = spentAmountEur,
            createdEpochMs = createdEpochMs,
        )
    }
}
