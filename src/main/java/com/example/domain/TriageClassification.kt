/*
 * Holds a class name with its confidence level and a reason.
 */
package com.example.domain

data class TriageClassification(
    val className: String,
    val confidence: ConfidenceLevel,
    val reason: String
)
