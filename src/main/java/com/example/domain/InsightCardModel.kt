/*
 * Content record for one insight card, identified by a string id and carrying a severity.
 */
package com.example.domain

data class InsightCardModel(
    val id: String,
    val title: String,
    val metricHeadline: String,
    val detail: String,
    val categoryTag: String,
    val severity: InsightSeverity,
)
