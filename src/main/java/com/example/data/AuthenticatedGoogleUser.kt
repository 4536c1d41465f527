package com.example.data

/**
 * A user signed in with a Google account.
 *
 * @property email    The user's Google account e-mail address.
 * @property displayName  The user's display name from their Google profile.
 * @property idToken  The ID token JWT.
 */
data class AuthenticatedGoogleUser(
    val email: String,
    val displayName: String,
    val idToken: String
)
