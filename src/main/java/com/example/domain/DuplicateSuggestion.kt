package com.example.domain

/** A pair of transactions flagged as potential duplicates. */
data class DuplicateSuggestion(
    /** Deterministic, order-independent pair key so the same pair is never
     *  re-suggested. */
    val groupId: String,

    val primaryTx: LedgerTransaction,

    val duplicateTx: LedgerTransaction,

    /** 0..1 — higher = more likely duplicate. */
    val similarityScore: Float,

    /** Human-readable reason. */
    val reason: String,
)
