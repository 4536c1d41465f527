/*
 * Pairs a merchant pattern string with a class name in one immutable record.
 */
package com.example.data

data class TriageRuleEntity(
    val merchantPattern: String,
    val className: String
)
