/*
 * Hands the given token to the model's loadSpreadsheetsWithToken and waits for it.
 */
package com.example.ui

internal suspend fun refreshDriveSpreadsheetsWithToken(model: SpendlesViewModel, token: String) {
    model.loadSpreadsheetsWithToken(token)
}
