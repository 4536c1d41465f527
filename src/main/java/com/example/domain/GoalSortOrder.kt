package com.example.domain

/**
 * The order the Goals screen lists goals in. DEFAULT keeps the stored order (open goals first,
 * newest first); label is display text.
 */
enum class GoalSortOrder(val label: String) {
    DEFAULT("Default"),
    PROGRESS("Progress"),
    TARGET_DATE("Due date"),
    TITLE("Name");

    fun sort(goals: List<EvaluatedSavingsGoal>): List<EvaluatedSavingsGoal> = when (this) {
        DEFAULT -> goals
        // Most funded first.
        PROGRESS -> goals.sortedByDescending { it.goal.progressRatio }
        // "yyyy-MM" sorts as text; goals with no date go last.
        TARGET_DATE -> goals.sortedWith(compareBy({ it.goal.targetDateYm.isBlank() }, { it.goal.targetDateYm }))
        TITLE -> goals.sortedBy { it.goal.title.lowercase() }
    }
}
