// Robolectric shadows, declared in src/test/resources/robolectric.properties, that route the app's
// unchanged Google sign-in calls to the sign-in stand-in (GoogleSignInStub): Play services'
// Identity.getAuthorizationClient, and the provider CredentialManager picks for sign-out.
package com.example.stubs

import android.app.Activity
import android.content.Context
import androidx.credentials.CredentialProvider
import androidx.credentials.CredentialProviderFactory
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.Identity
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(Identity::class)
class ShadowIdentity {
    companion object {
        @JvmStatic
        @Implementation
        fun getAuthorizationClient(activity: Activity): AuthorizationClient = GoogleSignInStub.authorizationClient(activity)

        @JvmStatic
        @Implementation
        fun getAuthorizationClient(context: Context): AuthorizationClient = GoogleSignInStub.authorizationClient(context)

        /** Each test starts signed out with nothing approved. */
        @JvmStatic
        @Resetter
        fun reset() = GoogleSignInStub.reset()
    }
}

@Implements(CredentialProviderFactory::class)
class ShadowCredentialProviderFactory {
    @Implementation
    fun getBestAvailableProvider(shouldFallbackToPreU: Boolean): CredentialProvider? = GoogleSignInStub.CredentialProviderStandIn
}
