/*
 * Connects the app to a user's Google Sheets: it signs the user in, obtains an OAuth access token
 * for the Sheets and Drive read-only scopes, and passes that token to GoogleSheetsGateway for
 * listing, reading, writing and deleting. Sign-in through signInWithGoogle uses Credential Manager
 * to get an ID token. authenticateAndAuthorizeDriveAndSheets returns Ready with a token,
 * NeedsConsent with a request the caller must launch, or Failed. After consent,
 * extractTokenFromConsentIntent reads the token from the returned Intent. The read methods accept
 * a null token and then send the configured API key instead, so a sheet can be read without
 * signing in.
 */
package com.example.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64
import androidx.activity.result.IntentSenderRequest
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.example.domain.DriveSpreadsheetItem
import com.example.domain.LedgerTransaction
import com.example.domain.SheetColumnMapping
import com.example.domain.SheetColumnMatchResult
import com.example.domain.SheetTabInfo
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.suspendCancellableCoroutine
import java.security.SecureRandom
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Apart from the lazily created credential manager, it holds no mutable state, so each operation
 * depends only on its arguments and the loaded config.
 */
class TransactionsSheetService(
    private val context: Context,
    private val configProvider: FirebaseOAuthConfigProvider = FirebaseOAuthConfigProvider(context),
    val gateway: GoogleSheetsGateway = GoogleSheetsGateway(),
) {
    /**
     * Created on first use, so building the service does not touch Credential Manager.
     */
    private val credentialManager: CredentialManager by lazy {
        CredentialManager.create(context)
    }

    private val sheetsScope = Scope("https://www.googleapis.com/auth/spreadsheets")
    private val driveReadOnlyScope = Scope("https://www.googleapis.com/auth/drive.readonly")
    /**
     * Used by the first authorization attempt; the retry in requestWorkspaceAuthorization requests
     * sheetsScope alone.
     */
    private val requiredScopes = listOf(sheetsScope, driveReadOnlyScope)

    /**
     * Asks the provider on every call; whether this re-reads the file depends on the provider.
     */
    fun getOAuthConfig(): FirebaseAppletConfig = configProvider.loadConfig()

    /**
     * Returns an exception as a Result failure rather than throwing it; a blank client ID fails
     * before Credential Manager is called.
     */
    suspend fun signInWithGoogle(activity: Activity): Result<AuthenticatedGoogleUser> {
        val config = getOAuthConfig()
        if (config.oAuthClientId.isBlank()) {
            return Result.failure(IllegalStateException("Missing oAuthClientId in firebase-applet-config.json"))
        }

        return try {
            // Sixteen random bytes, URL-safe Base64 without line wrapping, give a 24-character
            // nonce ending in two padding characters.
            val rawNonce = ByteArray(16)
            SecureRandom().nextBytes(rawNonce)
            val nonce = Base64.encodeToString(rawNonce, Base64.URL_SAFE or Base64.NO_WRAP)

            val signInOption = GetSignInWithGoogleOption.Builder(config.oAuthClientId)
                .setNonce(nonce)
                .build()

            val request = GetCredentialRequest.Builder()
                .addCredentialOption(signInOption)
                .build()

            // Suspends while the account picker is shown; the activity supplies the UI context.
            val response = credentialManager.getCredential(context = activity, request = request)
            val credential = response.credential
            // Only the Google ID token custom credential is accepted; any other credential type
            // becomes a failure.
            if (credential is CustomCredential &&
                credential.type == "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
            ) {
                val googleCred = GoogleIdTokenCredential.createFrom(credential.data)
                Result.success(
                    AuthenticatedGoogleUser(
                        email = googleCred.id,
                        displayName = googleCred.displayName ?: googleCred.id,
                        idToken = googleCred.idToken
                    )
                )
            } else {
                Result.failure(IllegalStateException("Unexpected credential type returned"))
            }
        } catch (t: Exception) {
            Result.failure(t)
        }
    }

    /**
     * Every error is swallowed, so sign-out never throws to the caller.
     */
    suspend fun signOutGoogle() {
        try {
            credentialManager.clearCredentialState(ClearCredentialStateRequest())
        } catch (_: Throwable) {
        }
    }

    suspend fun authenticateAndAuthorizeDriveAndSheets(
        activity: Activity?,
        alreadySignedInUser: AuthenticatedGoogleUser?,
    ): SheetsAuthStepResult {
        val config = getOAuthConfig()
        return requestWorkspaceAuthorization(activity, config, alreadySignedInUser)
    }

    private suspend fun requestWorkspaceAuthorization(
        activity: Activity?,
        config: FirebaseAppletConfig,
        signedUser: AuthenticatedGoogleUser?,
    ): SheetsAuthStepResult {
        // Uses the activity-backed client when an activity is given, otherwise one built from the
        // stored context.
        val authClient = if (activity != null) {
            Identity.getAuthorizationClient(activity)
        } else {
            Identity.getAuthorizationClient(context)
        }

        return try {
            val primaryRequest = AuthorizationRequest.builder()
                .setRequestedScopes(requiredScopes)
                .build()

            // If the retry with sheetsScope also throws, the outer catch turns that second error
            // into Failed.
            val authorizationResult = try {
                authorizeWith(authClient, primaryRequest)
            } catch (primaryError: Exception) {
                // Fall back to requesting the Sheets scope alone.
                val sheetsOnly = AuthorizationRequest.builder()
                    .setRequestedScopes(listOf(sheetsScope))
                    .build()
                authorizeWith(authClient, sheetsOnly)
            }

            // A result without a usable pending intent is treated as already granted, so it must
            // carry a non-blank token.
            if (!authorizationResult.hasResolution() || authorizationResult.pendingIntent == null) {
                val token = authorizationResult.accessToken
                if (token.isNullOrBlank()) {
                    return SheetsAuthStepResult.Failed(
                        "Google OAuth completed without a Drive/Sheets access token.",
                    )
                }
                // When no user is known, the Drive profile lookup names one; it may still be null.
                val resolvedUser = signedUser ?: fetchDriveProfileUser(token)
                SheetsAuthStepResult.Ready(token, resolvedUser)
            } else {
                // This branch runs only when hasResolution is true and pendingIntent is non-null,
                // so the non-null assertion matches the condition above.
                SheetsAuthStepResult.NeedsConsent(
                    intentSenderRequest = IntentSenderRequest.Builder(
                        authorizationResult.pendingIntent!!.intentSender,
                    ).build(),
                )
            }
        } catch (cause: Exception) {
            SheetsAuthStepResult.Failed(formatGoogleAuthException(cause))
        }
    }

    /**
     * Turns the Task callbacks into a suspension; the isActive checks skip resuming a continuation
     * that was already cancelled.
     */
    private suspend fun authorizeWith(client: AuthorizationClient, req: AuthorizationRequest): AuthorizationResult {
        return suspendCancellableCoroutine { cont ->
            client.authorize(req)
                .addOnSuccessListener { res -> if (cont.isActive) cont.resume(res) }
                .addOnFailureListener { exc -> if (cont.isActive) cont.resumeWithException(exc) }
        }
    }

    suspend fun fetchDriveProfileUser(accessToken: String): AuthenticatedGoogleUser? {
        val profile = gateway.fetchDriveUser(accessToken).getOrNull() ?: return null
        val (email, name) = profile
        // A profile with neither email nor name counts as no user. idToken is left empty because
        // this path never yields an ID token.
        if (email.isBlank() && name.isBlank()) return null
        return AuthenticatedGoogleUser(
            email = email,
            displayName = name.ifBlank { email },
            idToken = "",
        )
    }

    /**
     * The second half of the consent flow: a null intent means the consent screen returned no
     * data.
     */
    fun extractTokenFromConsentIntent(intent: Intent?): Result<String> {
        if (intent == null) {
            return Result.failure(
                IllegalStateException(
                    "Google consent closed without returning credentials. Tap Connect again or use Sheet Link in Step 2.",
                ),
            )
        }
        return try {
            // The stored context is enough here because no UI is shown.
            val authClient = Identity.getAuthorizationClient(context)
            val authResult = authClient.getAuthorizationResultFromIntent(intent)
            val token = authResult.accessToken
            if (token.isNullOrBlank()) {
                Result.failure(IllegalStateException("Google OAuth consent did not return an access token."))
            } else {
                Result.success(token)
            }
        } catch (cause: Exception) {
            // Every exception is wrapped in IllegalStateException and carries the formatted
            // message, not the raw one.
            Result.failure(IllegalStateException(formatGoogleAuthException(cause)))
        }
    }

    /**
     * Non-ApiException errors have a null status and reach the else branch; for example, an
     * ApiException with status 16 gets the same cancellation text as 12501.
     */
    private fun formatGoogleAuthException(e: Exception): String {
        val api = e as? ApiException
        return when (api?.statusCode) {
            12500 ->
                "Google sign-in failed (code 12500). Verify Google account & OAuth consent test users."
            12501, 16 ->
                "Google Drive & Sheets authorization was cancelled."
            7 ->
                "Network error while contacting Google Play Services. Check internet and retry."
            10 ->
                "Google OAuth app fingerprint mismatch (code 10). Add this build's SHA-1 in Google Cloud Console or use Connect by Sheet Link."
            else -> e.message ?: "Google Drive & Sheets authorization failed."
        }
    }

    /**
     * Passes straight through to the gateway; the token is required here.
     */
    suspend fun listUserSpreadsheets(accessToken: String): Result<List<DriveSpreadsheetItem>> {
        return gateway.listDriveSpreadsheets(accessToken)
    }

    suspend fun fetchSpreadsheetTabs(
        spreadsheetUrlOrId: String,
        accessToken: String?,
    ): Result<Pair<String, List<SheetTabInfo>>> {
        // Accepts a full sheet URL or a bare ID; a blank result means the input could not be
        // parsed.
        val spreadsheetId = gateway.extractSpreadsheetId(spreadsheetUrlOrId)
        if (spreadsheetId.isBlank()) {
            return Result.failure(IllegalArgumentException("Select a spreadsheet or enter a valid Google Sheet link."))
        }
        // The API key is sent only when there is no token; for a token of "", isNullOrBlank is
        // true, so the key is used if one is configured.
        val apiKey = getOAuthConfig().apiKey.takeIf { it.isNotBlank() }
        return gateway.fetchSpreadsheetTabs(
            accessToken = accessToken,
            spreadsheetId = spreadsheetId,
            apiKey = if (accessToken.isNullOrBlank()) apiKey else null,
        )
    }

    /**
     * Unlike fetchSpreadsheetTabs, spreadsheetId is used as given and not extracted from a URL.
     */
    suspend fun inspectTabColumns(
        spreadsheetId: String,
        tabName: String,
        fallbackMapping: SheetColumnMapping,
        headerRowOverride: Int? = null,
        accessToken: String?,
    ): Result<SheetColumnMatchResult> {
        val apiKey = getOAuthConfig().apiKey.takeIf { it.isNotBlank() }
        return gateway.inspectTabColumnsAndAutoMatch(
            accessToken = accessToken,
            spreadsheetId = spreadsheetId,
            tabName = tabName,
            fallbackMapping = fallbackMapping,
            headerRowOverride = headerRowOverride,
            apiKey = if (accessToken.isNullOrBlank()) apiKey else null,
        )
    }

    /**
     * Fetches metadata first so the requested tab name can be matched to the sheet's real title
     * before rows are read.
     */
    suspend fun fetchTransactionsSheet(
        spreadsheetUrlOrId: String,
        tabName: String = "Transactions",
        mapping: SheetColumnMapping,
        accessToken: String?,
        useConfirmedMappingOnly: Boolean = true,
    ): Result<FetchedSheetPayload> {
        val spreadsheetId = gateway.extractSpreadsheetId(spreadsheetUrlOrId)
        if (spreadsheetId.isBlank()) {
            return Result.failure(IllegalArgumentException("Enter a valid Google Sheet link or Spreadsheet ID."))
        }

        val apiKey = getOAuthConfig().apiKey.takeIf { it.isNotBlank() }
        val metaResult = gateway.fetchMetadata(
            accessToken = accessToken,
            spreadsheetId = spreadsheetId,
            apiKey = if (accessToken.isNullOrBlank()) apiKey else null,
        )
        // The non-local return makes fetchTransactionsSheet return the metadata failure at once.
        val meta = metaResult.getOrElse { return Result.failure(it) }

        // Matching trims the input and ignores case but keeps the sheet's own casing; "
        // transactions " against a tab "Transactions" gives "Transactions". With no match the
        // trimmed input is used, or "Transactions" when it is blank.
        val resolvedTab = meta.sheets
            ?.firstOrNull { it.properties?.title.equals(tabName.trim(), ignoreCase = true) }
            ?.properties
            ?.title ?: tabName.trim().ifBlank { "Transactions" }

        val rowsResult = gateway.fetchTransactions(
            accessToken = accessToken,
            spreadsheetId = spreadsheetId,
            tabName = resolvedTab,
            mapping = mapping,
            apiKey = if (accessToken.isNullOrBlank()) apiKey else null,
            useConfirmedMappingOnly = useConfirmedMappingOnly,
        )

        // Same early exit, here for a failure while reading rows.
        val transactions = rowsResult.getOrElse { return Result.failure(it) }
        // isReadOnlyApiKeyMode is true exactly when no token was given, which is the same test
        // that chose the API key above.
        return Result.success(
            FetchedSheetPayload(
                spreadsheetId = spreadsheetId,
                spreadsheetTitle = meta.properties?.title ?: "Transactions Ledger",
                resolvedTabName = resolvedTab,
                transactions = transactions,
                isReadOnlyApiKeyMode = accessToken.isNullOrBlank(),
            ),
        )
    }

    /**
     * A write needs a non-null token, because there is no API-key path here; the Int result comes
     * straight from the gateway.
     */
    suspend fun writeNewTransactions(
        accessToken: String,
        spreadsheetId: String,
        tabName: String,
        mapping: SheetColumnMapping,
        rows: List<LedgerTransaction>,
    ): Result<Int> {
        return gateway.writeNewTransactionsFormulaSafe(
            accessToken = accessToken,
            spreadsheetId = spreadsheetId,
            tabName = tabName,
            mapping = mapping,
            newRows = rows,
        )
    }

    /**
     * The row number is passed to the gateway unchanged and is counted from 1.
     */
    suspend fun deleteTransactionRow(
        accessToken: String,
        spreadsheetId: String,
        tabName: String,
        rowNumber1Based: Int,
    ): Result<Unit> = gateway.deleteSheetRow(
        accessToken = accessToken,
        spreadsheetId = spreadsheetId,
        tabName = tabName,
        rowNumber1Based = rowNumber1Based,
    )
}
