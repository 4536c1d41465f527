/*
 * Describes one bank account as an immutable value; isDiscontinued defaults to false, so accounts
 * are active unless marked otherwise.
 */
package com.example.domain

data class BankAccountSpec(
    val bankClassifier: String,
    val displayName: String,
    val institution: Institution,
    val kind: AccountKind,
    val ownerLabel: String,
    val isDiscontinued: Boolean = false,
)
