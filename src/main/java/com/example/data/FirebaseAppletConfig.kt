package com.example.data

import com.squareup.moshi.JsonClass

/**
 * The Firebase/Google config read from assets/firebase-applet-config.json. Every field defaults to
 * blank, so a missing asset still gives a usable (key-less) config.
 */
@JsonClass(generateAdapter = true)
data class FirebaseAppletConfig(
    val projectId: String = "",
    val appId: String = "",
    val apiKey: String = "",
    val authDomain: String = "",
    val storageBucket: String = "",
    val messagingSenderId: String = "",
    val measurementId: String = "",
    val oAuthClientId: String = "",
    val recaptchaSiteKey: String = "",
)
