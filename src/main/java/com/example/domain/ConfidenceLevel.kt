/*
 * Three confidence grades, each carrying a display label; LOW displays as "Needs Review".
 */
package com.example.domain

enum class ConfidenceLevel(val label: String) {
    HIGH("High"),
    MEDIUM("Medium"),
    LOW("Needs Review")
}
