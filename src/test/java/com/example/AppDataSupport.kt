package com.example

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.edit
import com.example.data.SpendlesDatabase
import com.example.data.dataStore
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

// What the Robolectric tests share: a fresh install's data, and waiting while the main looper runs.

/** The database is a process-wide singleton; tests in one JVM would otherwise share it. */
fun forgetDatabase() {
    SpendlesDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
}

/** A fresh install: no database and no preferences. */
fun wipeAppData(context: Context) {
    forgetDatabase()
    context.deleteDatabase("spendles_ledger.db")
    runBlocking { context.dataStore.edit { it.clear() } }
}

/**
 * Room and DataStore answer on their own threads and resume on the main looper, which runs only
 * while a test idles it: idles it until [condition] holds, failing with [describe] on timeout.
 */
fun idleMainLooperUntil(timeoutMs: Long = 15_000, describe: () -> String = { "condition not met" }, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out: ${describe()}")
        Thread.sleep(20)
    }
}
