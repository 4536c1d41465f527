// Stand-in for Google sign-in and authorization (Play services' Identity AuthorizationClient and
// the CredentialManager provider used for sign-out), which need a Google Play services host these
// machines lack. GoogleSignInShadows.kt routes the app's unchanged calls here. authorize() first
// answers with a consent PendingIntent; once the user approves (approveConsent), it hands out
// ACCESS_TOKEN, the token GoogleApisStub accepts.
package com.example.stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import androidx.activity.ComponentActivity
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.RuntimeExecutionException
import com.google.android.gms.tasks.Task
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf

object GoogleSignInStub {
    /** The OAuth access token the stand-in grants; GoogleApisStub accepts it and nothing else. */
    const val ACCESS_TOKEN = "ya29.stand-in-access-token"
    const val ACTION_CONSENT = "com.example.stubs.GOOGLE_OAUTH_CONSENT"
    private const val EXTRA_TOKEN = "stand-in.accessToken"
    private const val EXTRA_SCOPES = "stand-in.scopes"

    /** Scopes the user has approved; forgotten on sign-out. */
    val grantedScopes = mutableSetOf<String>()
    private var consentScopes = listOf<String>()
    var signOutCount = 0
        private set

    fun reset() {
        grantedScopes.clear()
        consentScopes = emptyList()
        signOutCount = 0
    }

    /**
     * Only authorize and getAuthorizationResultFromIntent are served; any other
     * AuthorizationClient method throws UnsupportedOperationException here, where Play services
     * would carry it out.
     */
    internal fun authorizationClient(context: Context): AuthorizationClient = Proxy.newProxyInstance(
        AuthorizationClient::class.java.classLoader, arrayOf(AuthorizationClient::class.java),
        InvocationHandler { proxy, method, args ->
            when (method.name) {
                "authorize" -> DoneTask(authorize(context, args[0] as AuthorizationRequest))
                "getAuthorizationResultFromIntent" -> resultFromIntent(args[0] as Intent?)
                "toString" -> "StandInAuthorizationClient"
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args[0]
                else -> throw UnsupportedOperationException("${method.name} is not served by the sign-in stand-in")
            }
        }
    ) as AuthorizationClient

    private fun authorize(context: Context, request: AuthorizationRequest): AuthorizationResult {
        val scopes = request.requestedScopes.map { it.scopeUri }
        // Approval is remembered as one set of scopes with no account attached, and the same fixed
        // token comes back every time, whereas Play services issues expiring tokens for a chosen
        // account.
        if (grantedScopes.containsAll(scopes)) return AuthorizationResult(null, ACCESS_TOKEN, null, scopes, null, null)
        // Not yet approved: like Play services, answer with the consent screen to launch and no token.
        consentScopes = scopes
        val consent = Intent(ACTION_CONSENT).setPackage(context.packageName)
            .putStringArrayListExtra(EXTRA_SCOPES, ArrayList(scopes))
        val pending = PendingIntent.getActivity(context, 0, consent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return AuthorizationResult(null, null, null, emptyList(), null, pending)
    }

    private fun resultFromIntent(data: Intent?): AuthorizationResult {
        val token = data?.getStringExtra(EXTRA_TOKEN)
            ?: throw ApiException(Status(CommonStatusCodes.CANCELED, "The user did not approve access."))
        val scopes = data.getStringArrayListExtra(EXTRA_SCOPES).orEmpty()
        grantedScopes += scopes
        return AuthorizationResult(null, token, null, scopes, null, null)
    }

    /** The result Intent of the consent screen when the user taps Allow. */
    fun approvedConsentResult(): Intent =
        Intent().putExtra(EXTRA_TOKEN, ACCESS_TOKEN).putStringArrayListExtra(EXTRA_SCOPES, ArrayList(consentScopes))

    /**
     * The user answers the consent screen that [activity] launched (Robolectric records the
     * launch and starts nothing): Allow hands the approved result back, Cancel hands back none.
     */
    fun answerConsent(activity: ComponentActivity, approve: Boolean = true) {
        val launched = shadowOf(activity as Activity).lastIntentSenderRequest
            ?: error("The app launched no consent screen")
        activity.activityResultRegistry.dispatchResult(
            launched.requestCode,
            if (approve) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            if (approve) approvedConsentResult() else null
        )
    }

    /** CredentialManager's provider: clearing the credential state signs the account out. */
    internal object CredentialProviderStandIn : CredentialProvider {
        /**
         * Always reports the provider as available, unlike a real provider, whose availability
         * depends on the device.
         */
        override fun isAvailableOnDevice() = true

        override fun onClearCredential(
            request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?, executor: Executor,
            callback: CredentialManagerCallback<Void?, ClearCredentialException>
        ) {
            // The cancellation signal is ignored and clearing always succeeds.
            grantedScopes.clear()
            signOutCount++
            executor.execute { callback.onResult(null) }
        }

        /**
         * Getting or creating a credential always fails as unsupported here, unlike a real
         * provider, which would show its sign-in or save UI.
         */
        override fun onGetCredential(
            context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
            callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
        ) = executor.execute { callback.onError(GetCredentialUnsupportedException("Not served by the sign-in stand-in")) }

        override fun onCreateCredential(
            context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
            callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
        ) = executor.execute { callback.onError(CreateCredentialUnsupportedException("Not served by the sign-in stand-in")) }
    }

    /** A Play services Task that is already finished: listeners run at once on the caller's thread. */
    @Suppress("UNCHECKED_CAST")
    private class DoneTask<T>(private val value: T?, private val error: Exception? = null) : Task<T>() {
        override fun isComplete() = true
        override fun isCanceled() = false
        override fun isSuccessful() = error == null
        override fun getException() = error
        override fun getResult(): T = if (error == null) value as T else throw RuntimeExecutionException(error)
        override fun <X : Throwable> getResult(type: Class<X>): T {
            if (type.isInstance(error)) throw type.cast(error)!!
            return result
        }
        override fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> = apply { if (error == null) listener.onSuccess(value as T) }
        override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in T>) = addOnSuccessListener(listener)
        override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in T>): Task<T> =
            apply { executor.execute { addOnSuccessListener(listener) } }
        override fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply { error?.let(listener::onFailure) }
        override fun addOnFailureListener(activity: Activity, listener: OnFailureListener) = addOnFailureListener(listener)
        override fun addOnFailureListener(executor: Executor, listener: OnFailureListener): Task<T> =
            apply { executor.execute { addOnFailureListener(listener) } }
        override fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = apply { listener.onComplete(this) }
        override fun addOnCanceledListener(listener: OnCanceledListener): Task<T> = this
    }
}
