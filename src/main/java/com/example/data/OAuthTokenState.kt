/*
 * Covers three outcomes of a token request: consent UI to launch, a ready token, or a failure
 * reason.
 */
package com.example.data

import androidx.activity.result.IntentSenderRequest

sealed interface OAuthTokenState {
    data class NeedsConsent(val intentSenderRequest: IntentSenderRequest) : OAuthTokenState
    data class TokenReady(val accessToken: String) : OAuthTokenState
    data class Failed(val reason: String) : OAuthTokenState
}
