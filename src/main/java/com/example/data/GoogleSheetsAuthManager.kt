/*
 * Gets an OAuth access token for the Sheets scope through the Google Identity authorization
 * client. requestSheetsAuthorization returns one of three states: TokenReady with the token,
 * NeedsConsent with an IntentSenderRequest that an activity must launch, or Failed with a message.
 * When consent is shown, the caller hands the intent it gets back to extractTokenFromIntent to
 * read the token. So the required order is: request, then launch the consent screen if needed,
 * then extract.
 */
package com.example.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.IntentSenderRequest
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class GoogleSheetsAuthManager(private val context: Context) {

    /**
     * This scope gives read and write access to the user's spreadsheets, which the value batch
     * writes need.
     */
    private val sheetsScope = Scope("https://www.googleapis.com/auth/spreadsheets")

    suspend fun requestSheetsAuthorization(activity: Activity? = null): OAuthTokenState {
        return try {
            val request = AuthorizationRequest.builder()
                .setRequestedScopes(listOf(sheetsScope))
                .build()

            // Use the activity if passed (from UI), otherwise fall back to the manager's context
            val authClient = if (activity != null) {
                Identity.getAuthorizationClient(activity)
            } else {
                Identity.getAuthorizationClient(context)
            }

            // Turns the callback-based Task into a suspend call. The isActive checks keep a late
            // callback from resuming a continuation that was already cancelled.
            val result = suspendCancellableCoroutine<AuthorizationResult> { cont ->
                authClient.authorize(request)
                    .addOnSuccessListener { authResult ->
                        if (cont.isActive) cont.resume(authResult)
                    }
                    .addOnFailureListener { exc ->
                        if (cont.isActive) cont.resumeWithException(exc)
                    }
            }

            // A resolution means the user has not granted the scope yet, so no token is present
            // until the consent intent has been launched.
            if (result.hasResolution() && result.pendingIntent != null) {
                // User consent required! Surface the intent to be launched from an activity
                val intentSender = result.pendingIntent!!.intentSender
                val intentSenderRequest = IntentSenderRequest.Builder(intentSender).build()
                OAuthTokenState.NeedsConsent(intentSenderRequest)
            } else {
                val token = result.accessToken
                // A null or blank token counts as a failure rather than TokenReady, so callers
                // never receive an empty token.
                if (!token.isNullOrBlank()) {
                    OAuthTokenState.TokenReady(token)
                } else {
                    OAuthTokenState.Failed("Google authorization returned an empty token.")
                }
            }
        } catch (exc: CancellationException) {
            // The caller was cancelled while waiting: that goes on up, it is no failed authorization.
            throw exc
        } catch (exc: Exception) {
            // Every other exception, including one from the failure listener, becomes Failed
            // instead of propagating.
            OAuthTokenState.Failed(exc.message ?: "Google OAuth authorization failed.")
        }
    }

    /**
     * Reports its outcome as a Result instead of a state. Any exception thrown while parsing the
     * intent, for example from an abandoned consent screen, comes back as a failure and is not
     * thrown.
     */
    fun extractTokenFromIntent(intent: Intent): Result<String> {
        return try {
            // Always uses the manager's own context here, even when the request above used an
            // activity.
            val authResult = Identity.getAuthorizationClient(context)
                .getAuthorizationResultFromIntent(intent)
            val token = authResult.accessToken
            if (!token.isNullOrBlank()) {
                Result.success(token)
            } else {
                Result.failure(IllegalStateException("No access token granted."))
            }
        } catch (exc: Exception) {
            Result.failure(exc)
        }
    }
}
