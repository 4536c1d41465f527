/*
 * Loads FirebaseAppletConfig from the firebase-applet-config.json asset once per provider and
 * caches it. A missing or unreadable asset, blank text, or JSON that fails to parse each yields a
 * default-constructed config. That fallback is cached too, so later calls never reread the asset.
 */
package com.example.data

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class FirebaseOAuthConfigProvider(private val context: Context) {

    private val moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()

    private var cached: FirebaseAppletConfig? = null

    fun loadConfig(): FirebaseAppletConfig {
        cached?.let { return it }
        val text = runCatching {
            context.assets.open("firebase-applet-config.json").bufferedReader().use { it.readText() }
        }.getOrDefault("")
        if (text.isBlank()) {
            return FirebaseAppletConfig().also { cached = it }
        }
        val parsed = runCatching {
            moshi.adapter(FirebaseAppletConfig::class.java).fromJson(text)
        }.getOrNull() ?: FirebaseAppletConfig()
        cached = parsed
        return parsed
    }
}
