package com.example.jobs

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J0: the app starts on the dashboard over the seeded sandbox ledger, with five tabs. */
@RunWith(RobolectricTestRunner::class)
class StartJobTest {
    private val app = FreshApp()
    private val compose = freshCompose()

    @get:Rule
    val chain = app.around(compose)

    private val tabs = listOf("dashboard", "budgets", "insights", "foresight", "goals")

    @Test
    fun startsOnTheSeededDashboardWithFiveTabs() {
        compose.waitForText("Household balance")
        // The seeded sandbox ledger, not an empty one: its balance is not zero.
        compose.onNodeWithText("€0.00").assertDoesNotExist()
        tabs.forEach { compose.onNodeWithTag("nav_$it").assertExists() }
        compose.onNodeWithTag("nav_dashboard").assertIsSelected()
        // Goals is drawn from the two coin drawables and opens its screen.
        compose.onNodeWithTag("nav_goals").performClick()
        compose.onNodeWithTag("nav_goals").assertIsSelected()
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    fun aWideScreenGetsTheRailInsteadOfTheBar() {
        compose.waitForText("Household balance")
        tabs.forEach { compose.onNodeWithTag("rail_$it").assertExists() }
        assertEquals(0, compose.onAllNodesWithTag("nav_dashboard").fetchSemanticsNodes().size)
    }
}
