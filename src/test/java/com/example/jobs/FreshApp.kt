package com.example.jobs

import android.app.Application
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.forgetDatabase
import com.example.stubs.GoogleSignInStub
import com.example.stubs.StandIns
import com.example.wipeAppData
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain

/**
 * Each job test starts the app as a user would, on a fresh install: no database, no preferences,
 * the sign-in stand-in and the view-model factory forgotten, and the stand-in servers running with the app pointed at them.
 * All of that happens before MainActivity launches, so it wraps the compose rule.
 */
class FreshApp : ExternalResource() {
    lateinit var standIns: StandIns
    val context: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        wipeAppData(context)
        GoogleSignInStub.reset()
        // Lifecycle keeps its AndroidViewModelFactory in a static field with the Application it
        // was first made for: forgotten, so this test's view model gets this test's Application.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        standIns = StandIns.start()
    }

    override fun after() {
        standIns.close()
        forgetDatabase()
    }
}

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/** The fresh app around MainActivity: `@get:Rule val chain = app.around(compose)`. */
fun FreshApp.around(compose: AppRule): RuleChain = RuleChain.outerRule(this).around(compose)

fun freshCompose() = createAndroidComposeRule<MainActivity>()

/** Room and DataStore answer on background threads: wait until the screen shows [text]. */
fun AppRule.waitForText(text: String, substring: Boolean = false) = idleUntil { shows(text, substring) }

fun AppRule.waitForTag(tag: String) = idleUntil { hasNodeTagged(tag) }
