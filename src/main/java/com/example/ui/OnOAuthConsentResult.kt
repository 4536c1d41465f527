/*
 * Passes the token unchanged to the supplied suspending action and waits for it.
 */
package com.example.ui

internal suspend fun onOAuthConsentResult(
    action: suspend (String) -> Unit,
    token: String,
) {
    action(token)
}
