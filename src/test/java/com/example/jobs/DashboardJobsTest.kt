package com.example.jobs

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J1–J5: the dashboard over the seeded sandbox ledger. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class DashboardJobsTest {
    private val app = FreshApp()
    private val compose = freshCompose()

    @get:Rule
    val chain = app.around(compose)

    private fun figure(tag: String, text: String) = compose.onNodeWithTag(tag).assertTextEquals(text)

    private fun scrollTo(text: String) = compose.onNodeWithTag("dashboard_list").performScrollToNode(hasText(text, substring = true))

    // J1
    @Test
    fun overviewIsComputedFromTheSeededLedger() {
        // November 2026, the ledger's latest month: the open accounts' latest balances, the salary
        // in and the expense classes out (once Room has delivered the seeded rows).
        compose.waitForText("€24,993.20")
        figure("dashboard_total_balance", "€24,993.20")
        figure("dashboard_period_income", "€8,700.00")
        figure("dashboard_period_expenses", "€971.09")
        // The two Lot Sixty One espresso rows, and the Jumbo row whose balance is €5 short.
        scrollTo("1 possible duplicate(s)")
        scrollTo("1 balance mismatch(es)")
        compose.onNodeWithTag("dashboard_list").performScrollToNode(hasTestTag("dashboard_account_2 A&S"))
        compose.waitForText("1 mismatch(es) · -€5.00")
        scrollTo("Food · 59%")
        scrollTo("€571.74")
        compose.onNodeWithTag("dashboard_list").performScrollToNode(hasTestTag("dashboard_trend_chart"))
        // Snacks is over its €50 budget; Groceries is watched.
        scrollTo("€67.98 / €50.00 · 135%")
        scrollTo("€389.36 / €650.00 · 59%")
        scrollTo("Museum Booking Fee")
        // Another period recomputes the figures: all three months.
        compose.tapIn("dashboard_list", "dashboard_period_ALL_TIME")
        compose.idleUntil { compose.shows("€5,526.59") }
        figure("dashboard_period_income", "€26,100.00")
    }

    // J2
    @Test
    fun quickExpenseIsLoggedAndShowsInTheOverview() {
        compose.waitForText("Household balance")
        compose.tapIn("dashboard_list", "dashboard_quick_expense_details")
        compose.onNodeWithTag("dashboard_quick_expense_details").performTextInput("Corner bakery")
        compose.onNodeWithTag("dashboard_quick_expense_amount").performTextInput("4,20")
        compose.onNodeWithTag("dashboard_quick_expense_class").performClick()
        compose.pickClassAndAccount("Snacks", "3 Sam")
        compose.onNodeWithTag("class_dialog_confirm").performClick()
        compose.waitForText("Snacks · ING Sam")
        compose.onNodeWithTag("dashboard_quick_expense_submit").performClick()
        compose.waitForText("Logged Corner bakery (Snacks)")
        // Dated today, the row opens a newer month than the seeded November: this month's figures are its own.
        figure("dashboard_period_expenses", "€4.20")
        // The row carries ING Sam's balance after it: the card and the household total move by €4.20.
        figure("dashboard_total_balance", "€24,989.00")
        scrollTo("€3,299.99")
        scrollTo("Corner bakery")
    }

    // J3
    @Test
    fun liveModeIsRefusedWithoutASheetAndSwitchesWithOne() {
        compose.waitForText("Household balance")
        val live = compose.onNodeWithTag("dashboard_live_switch")
        live.performClick()
        compose.waitForText("Link a Google Sheet first in Sheet Sync settings")
        live.assertIsOff()
        // Syncing the stand-in's sheet through the wizard links it and goes live on its rows.
        compose.linkLedgerSheet()
        live.assertIsOn()
        figure("dashboard_period_expenses", "€351.29")
        // Back in the sandbox the sample ledger returns; live again, the linked sheet's rows do.
        live.performClick()
        compose.waitForText("Switched to Sandbox Ledger preview")
        live.assertIsOff()
        compose.waitForText("€24,993.20")
        live.performClick()
        // "Switched to live Google Sheet" shows only until the refresh's own message replaces it.
        compose.waitForText("Refreshed 5 rows")
        live.assertIsOn()
        figure("dashboard_period_expenses", "€351.29")
    }

    // J4
    @Test
    fun otaBannerShowsForANewerReleaseAndIsDismissed() {
        compose.waitForText("Household balance")
        compose.tapIn("dashboard_list", "dashboard_open_ota")
        compose.onNodeWithTag("ota_feed_url_field").performTextInput(app.standIns.ota.feedUrl)
        compose.onNodeWithTag("ota_save_feed_button").performClick()
        compose.waitForText("Update v1.0.6 is ready to install")
        compose.onNodeWithTag("ota_back_button").performClick()
        compose.idleUntil { compose.hasNodeTagged("dashboard_ota_banner") }
        compose.onNodeWithTag("dashboard_ota_banner").assertExists()
        compose.onNodeWithTag("dashboard_ota_dismiss").performClick()
        compose.idleUntil { !compose.hasNodeTagged("dashboard_ota_banner") }
    }

    // J5
    @Test
    fun aSnackbarMessageShowsThenIsConsumed() {
        compose.waitForText("Household balance")
        val refused = "Link a Google Sheet first in Sheet Sync settings"
        compose.tapIn("dashboard_list", "dashboard_refresh_sheet")
        compose.waitForText(refused)
        compose.letSnackbarGo(refused)
        // Consumed: the same message once more is a new one and shows again.
        compose.tapIn("dashboard_list", "dashboard_refresh_sheet")
        compose.waitForText(refused)
    }
}
