/*
 * Pairs the manual drafts list with the saving flag, drafts first.
 */
package com.example.ui

internal fun manualDraftBundle(
    drafts: List<ManualTransactionDraft>,
    saving: Boolean,
): Pair<List<ManualTransactionDraft>, Boolean> = drafts to saving
