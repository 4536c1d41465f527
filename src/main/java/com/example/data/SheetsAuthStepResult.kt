/*
 * The possible outcomes of one Sheets authorization step: a consent intent to launch, an access
 * token with an optional user, or a failure message.
 */
package com.example.data

import androidx.activity.result.IntentSenderRequest

sealed interface SheetsAuthStepResult {
    data class NeedsConsent(
        val intentSenderRequest: IntentSenderRequest
    ) : SheetsAuthStepResult

    data class Ready(
        val accessToken: String,
        val user: AuthenticatedGoogleUser? = null
    ) : SheetsAuthStepResult

    data class Failed(
        val message: String
    ) : SheetsAuthStepResult
}
