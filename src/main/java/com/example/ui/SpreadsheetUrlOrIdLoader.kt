/*
 * Captures the view model and a trimmed string; invoking with a token loads by it.
 */
package com.example.ui

internal class SpreadsheetUrlOrIdLoader(
    private val viewModel: SpendlesViewModel,
    private val trimmed: String,
) {
    suspend operator fun invoke(token: String) = viewModel.loadWithToken(trimmed, token)
}
