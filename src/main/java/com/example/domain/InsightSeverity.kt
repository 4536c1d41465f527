/*
 * Three severity levels; each ordinal follows declaration order, so POSITIVE comes last.
 */
package com.example.domain

enum class InsightSeverity {
    INFO,
    WARNING,
    POSITIVE,
}
