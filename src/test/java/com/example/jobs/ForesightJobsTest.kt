package com.example.jobs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.example.domain.formatMoney
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J17: the Foresight tab projects 12 months and edits the planned (recurring) items. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ForesightJobsTest {
    private val app = FreshApp()
    private val compose = freshCompose()

    @get:Rule
    val chain = app.around(compose)

    private val inChart = hasAnyAncestor(hasTestTag("foresight_chart_card"))

    // The chart's last month (the one it shows first): its balance and its baseline-only balance.
    private fun chartFigures(): List<String> = compose.onAllNodes(inChart and hasText("€", substring = true))
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }

    // J17: the projection follows an added recurring item, an updated amount and a removed item;
    // an amount of zero is refused.
    @Test
    fun editsPlannedItemsAndTheProjectionFollows() {
        compose.waitForText("Household balance")
        compose.onNodeWithTag("nav_foresight").performClick()
        compose.showInList("foresight_expense_2")
        val baseline = chartFigures()[1].removePrefix("€").replace(",", "").toDouble()
        // The seeded one-off items: flights (950) and a dental checkup (420).
        compose.waitForNode(inChart and hasText(formatMoney(baseline - 1370)))

        compose.typeInList("foresight_add_title", "Gym")
        compose.typeInList("foresight_add_amount", "35")
        compose.tapInList("foresight_add_recurring")
        compose.tapInList("foresight_add_button")
        compose.showInList("foresight_expense_3")
        compose.waitForNode(hasAnyAncestor(hasTestTag("foresight_expense_3")) and hasText("Travel · ", substring = true) and hasText("· Monthly", substring = true))

        // A one-off in a month typed without its leading zero counts in May 2027.
        compose.typeInList("foresight_add_title", "Boiler service")
        compose.typeInList("foresight_add_class", "Utility")
        compose.typeInList("foresight_add_month", "2027-5")
        compose.typeInList("foresight_add_amount", "180")
        compose.tapInList("foresight_add_button")
        compose.showInList("foresight_expense_4")
        compose.waitForNode(hasAnyAncestor(hasTestTag("foresight_expense_4")) and hasText("Utility · May 2027 · One-off", substring = true))

        compose.typeInList("foresight_expense_1_amount", "1200")
        compose.tapInList("foresight_expense_1_update")
        compose.waitForNode(hasAnyAncestor(hasTestTag("foresight_expense_1")) and hasText("€1,200.00"))
        // Zero is refused and the amount stays.
        compose.typeInList("foresight_expense_1_amount", "0")
        compose.tapInList("foresight_expense_1_update")
        compose.waitForText("Enter a positive Euro amount")
        compose.onNode(hasAnyAncestor(hasTestTag("foresight_expense_1")) and hasText("€1,200.00")).assertExists()

        compose.tapInList("foresight_expense_2_delete")
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("foresight_expense_2")).fetchSemanticsNodes().isEmpty() }

        // Twelve months of gym, the boiler service and the dearer flights, without the checkup.
        compose.showInList("foresight_chart_card")
        compose.waitForNode(inChart and hasText(formatMoney(baseline - 1200 - 12 * 35 - 180)))
    }
}
