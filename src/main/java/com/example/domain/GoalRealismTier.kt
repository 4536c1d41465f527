/*
 * Four realism tiers, declared from HIGHLY_REALISTIC down to TIGHT, each with a label.
 */
package com.example.domain

enum class GoalRealismTier(val label: String) {
    HIGHLY_REALISTIC("Highly Realistic"),
    REALISTIC("Realistic"),
    STRETCH("Stretch"),
    TIGHT("Tight"),
}
