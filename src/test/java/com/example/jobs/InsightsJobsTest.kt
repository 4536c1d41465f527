package com.example.jobs

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J16: the Insights tab over the seeded ledger. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class InsightsJobsTest {
    private val app = FreshApp()
    private val compose = freshCompose()

    @get:Rule
    val chain = app.around(compose)

    // J16: the cards follow the ledger; the annual history switches year.
    @Test
    fun insightCardsFollowTheLedgerAndTheHistorySwitchesYear() {
        compose.waitForText("Household balance")
        compose.onNodeWithTag("nav_insights").performClick()
        // Waiting on this text first lets Room deliver the seeded ledger, so the plain
        // assertExists checks that follow can find their cards without waiting.
        compose.waitForText("Top Repeat Merchant: Vattenfall Monthly Energy")
        compose.onNodeWithText("2 entries · €172.50").assertExists()
        compose.onNodeWithText("1 balance gap(s) · 1 duplicate(s)").assertExists()
        compose.onNodeWithText("Primary Spending Account: ING Shared").assertExists()
        // One more bill from the same merchant, logged on the dashboard, moves the card.
        compose.onNodeWithTag("nav_dashboard").performClick()
        compose.onNodeWithTag("dashboard_quick_expense_details").performTextInput("Vattenfall Monthly Energy")
        compose.onNodeWithTag("dashboard_quick_expense_amount").performTextInput("50")
        // Opens the class dialog; only the class is picked, so the expense keeps the dialog's
        // default account.
        compose.onNodeWithTag("dashboard_quick_expense_class").performClick()
        compose.pickClassAndAccount("Utility")
        compose.onNodeWithTag("class_dialog_confirm").performClick()
        compose.onNodeWithTag("dashboard_quick_expense_submit").performClick()
        compose.waitForText("Logged Vattenfall Monthly Energy (Utility)")
        compose.onNodeWithTag("nav_insights").performClick()
        // The card moves by exactly the new bill: 2 entries become 3, and €172.50 + €50 = €222.50.
        compose.waitForText("3 entries · €222.50")
        compose.onNodeWithTag("insights_highlights_toggle").performClick()
        // After the toggle the highlights are collapsed, so the merchant card's figures leave the
        // tree.
        compose.onNodeWithText("3 entries · €222.50").assertDoesNotExist()
        // The annual summary of the year picked.
        compose.onNodeWithText("€92,674.07").assertExists()
        // Tapping the year's label switches the annual summary, so the next figures are 2025's and
        // no longer those of the year shown first.
        compose.onNodeWithText("2025").performClick()
        compose.onNodeWithText("2025 Category Totals").assertExists()
        compose.onNodeWithText("€113,623.70").assertExists()
        compose.onNodeWithText("+€1,346.53").assertExists()
    }
}
