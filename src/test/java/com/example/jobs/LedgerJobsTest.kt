package com.example.jobs

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.data.SpendlesDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * J6–J12: the ledger opened from the dashboard. The seeded rows get ids 1–33 in SandboxSeeder's
 * order: 4 Albert Heijn Supermarket, 5 ING OranjePakket Monthly Fee, 6 Lidl Weekly Groceries,
 * 7 Jumbo Fresh Market, 19/20 the Lot Sixty One pair, 29–33 September.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class LedgerJobsTest {
    private val app = FreshApp()
    private val compose = freshCompose()

    @get:Rule
    val chain = app.around(compose)

    /**
     * Scrolls the lazy transactions list to the tag before clicking, since rows below the fold are
     * not composed.
     */
    private fun tap(tag: String) = compose.tapIn("transactions_list", tag)

    /**
     * Compares the row-tag suffixes in screen order, so the ids must be listed in display order.
     * With no ids it waits for an empty list.
     */
    private fun awaitRows(vararg ids: Long) = compose.idleUntil { compose.taggedIds("transactions_row_") == ids.map { "$it" } }

    /**
     * Replacement rather than input, so each search discards the previous query.
     */
    private fun search(query: String) = compose.onNodeWithTag("transactions_search").performTextReplacement(query)

    // J6
    @Test
    fun searchFilterClearAndSort() {
        compose.openLedger()
        compose.waitForText("33 of 33 rows")
        search("vattenfall")
        // The lower-case query still finds these rows, so the search is expected to ignore case.
        awaitRows(3, 27, 33)
        tap("transactions_filter_account_4 BOI")
        awaitRows(27, 33)
        // With both a search and an account filter active the count is 1, so the search is not
        // counted. Clearing still brings back all 33 rows.
        compose.onNodeWithTag("transactions_clear_filters").assertTextEquals("Clear filters (1)")
        tap("transactions_clear_filters")
        compose.waitForText("33 of 33 rows")
        // Bills: the utility and rent rows; none of them is a credit.
        tap("transactions_filter_category_BILLS")
        awaitRows(3, 27, 24, 33, 30)
        tap("transactions_filter_type_CREDIT")
        // Category and type filters combine: no bills row is a credit, so nothing is left.
        compose.waitForText("0 of 33 rows")
        tap("transactions_clear_filters")
        tap("transactions_filter_month_2026-09")
        awaitRows(33, 32, 31, 30, 29)
        tap("transactions_filter_type_DEBIT")
        // Row 29 drops out, so it is the only September credit.
        awaitRows(33, 32, 31, 30)
        tap("transactions_sort_LARGEST_FIRST")
        // Largest debit first puts row 30 at the top. Smallest first then gives the exact reverse.
        awaitRows(30, 31, 32, 33)
        tap("transactions_sort_SMALLEST_FIRST")
        awaitRows(33, 32, 31, 30)
    }

    // J7
    @Test
    fun recategoriseARowAndLearnARule() {
        compose.openLedger()
        search("lidl")
        awaitRows(6)
        tap("transactions_recategorise_6")
        // Picks the class and the account tagged "3 Sam", which the snackbar and the row show as
        // ING Sam.
        compose.pickClassAndAccount("Product", "3 Sam")
        compose.onNodeWithTag("learn_rule_checkbox").performClick()
        compose.onNodeWithTag("class_dialog_confirm").performClick()
        compose.waitForText("Updated to Product (ING Sam)")
        compose.waitForText("Items · Product")
        compose.waitForText("2026-11-12 · ING Sam · Bal €17,679.74")
        // The rule CSV triage will apply to rows like this one.
        val rules = runBlocking { SpendlesDatabase.getInstance(app.context).triageRuleDao().observeAll().first() }
        // The learned pattern is the row's details lower-cased, and it maps to the class picked.
        assertEquals(listOf("lidl weekly groceries" to "Product"), rules.map { it.merchantPattern to it.className })
    }

    // J8
    @Test
    fun editARow() {
        compose.openLedger()
        search("albert heijn super")
        awaitRows(4)
        tap("transactions_edit_4")
        // A single space counts as blank details.
        compose.onNodeWithTag("transactions_edit_details").performTextReplacement(" ")
        // Blank details are the mistake the dialog checks: it does not save.
        compose.onNodeWithTag("transactions_edit_confirm").assertIsNotEnabled()
        compose.onNodeWithTag("transactions_edit_details").performTextReplacement("Albert Heijn Supermarket XL")
        // A decimal comma is accepted: "150,25" is shown below as -€150.25.
        compose.onNodeWithTag("transactions_edit_debit").performTextReplacement("150,25")
        // A day/month/year date: 07/11/2026 becomes 2026-11-07 on the row.
        compose.onNodeWithTag("transactions_edit_date").performTextReplacement("07/11/2026")
        compose.onNodeWithTag("transactions_edit_confirm").performClick()
        compose.waitForText("Updated Albert Heijn Supermarket XL")
        // The edited row replaces the old one.
        awaitRows(34)
        compose.waitForText("-€150.25")
        compose.waitForText("2026-11-07 · ING Shared · Bal €17,804.70")
        // A date that can't be read leaves the row's own date.
        tap("transactions_edit_34")
        compose.onNodeWithTag("transactions_edit_date").performTextReplacement("sixth of Nov")
        compose.onNodeWithTag("transactions_edit_confirm").performClick()
        // Each save gives the row a new id, here 35, even when the date is left as it was.
        awaitRows(35)
        compose.waitForText("2026-11-07 · ING Shared · Bal €17,804.70")
    }

    // J9
    @Test
    fun deleteAndRestoreARow() {
        compose.openLedger()
        search("oranjepakket")
        awaitRows(5)
        tap("transactions_delete_5")
        compose.waitForText("Deleted ING OranjePakket Monthly Fee")
        awaitRows()
        // The total drops from 33 to 32 while the search still matches nothing.
        compose.waitForText("0 of 32 rows")
        tap("transactions_restore")
        compose.waitForText("Restored ING OranjePakket Monthly Fee")
        // The restored row comes back under a new id, 34, and the total returns to 33.
        awaitRows(34)
        compose.waitForText("1 of 33 rows")
        compose.idleUntil { !compose.hasNodeTagged("transactions_restore") }
    }

    // J10
    @Test
    fun splitARow() {
        compose.openLedger()
        search("jumbo")
        awaitRows(7)
        tap("transactions_split_7")
        // Splits €28.10 off the row. The other part is €100.00, so the original debit was €128.10.
        compose.onNodeWithTag("transactions_split_amount").performTextReplacement("28,10")
        compose.onNodeWithTag("transactions_split_confirm").performClick()
        compose.waitForText("Split Jumbo Fresh Market in two")
        // Both parts get new ids, the second part first in screen order, and row 7 is gone.
        awaitRows(35, 34)
        compose.waitForText("-€100.00")
        compose.waitForText("-€28.10")
    }

    // J11
    @Test
    fun selectRows() {
        compose.openLedger()
        search("lidl")
        awaitRows(6)
        tap("transactions_select_6")
        compose.waitForText("1 selected · -€118.46")
        // The selection outlives a new search; the sum reads the whole ledger.
        search("albert heijn super")
        awaitRows(4)
        tap("transactions_select_4")
        // The sum adds the Albert Heijn row, which was found by the second search: -118.46 +
        // -142.80 = -261.26.
        compose.waitForText("2 selected · -€261.26")
        compose.onNodeWithTag("transactions_select_4").assertIsOn()
        tap("transactions_select_4")
        compose.waitForText("1 selected · -€118.46")
        compose.onNodeWithTag("transactions_select_4").assertIsOff()
    }

    // J12, sandbox: keep both hides the duplicate notice.
    @Test
    fun keepBothDismissesTheDuplicateNotice() {
        // The seeded balance: the ledger, and with it the duplicate notice, has arrived.
        compose.waitForText("€24,993.20")
        compose.tapIn("dashboard_list", "dashboard_review_duplicates")
        // The group tag joins the ids of the pair, rows 19 and 20.
        compose.idleUntil { compose.hasNodeTagged("transactions_duplicate_19:20") }
        compose.waitForText("2026-11-20 · ING Credit Card · Lot Sixty One Espresso Bar")
        tap("transactions_keep_both_19:20")
        compose.waitForText("Kept both entries and hid duplicate alert")
        compose.idleUntil { !compose.hasNodeTagged("transactions_duplicate_19:20") }
        // Both rows stay; the mismatch is still to review.
        compose.onNodeWithTag("transactions_tab_review").assertTextEquals("Review (1)")
        compose.onNodeWithTag("transactions_back_button").performClick()
        compose.waitForText("1 balance mismatch(es)")
        compose.idleUntil { !compose.shows("1 possible duplicate(s)") }
    }

    // J12, live: removing a duplicate sheet row deletes it from the sheet.
    @Test
    fun removingASheetDuplicateDeletesItsSheetRow() {
        val tab = app.standInLedgerTab
        // The sheet holds Albert Heijn on 6 Nov twice: rows 4 and 8.
        synchronized(app.standIns.google) {
            listOf("06/11/2026", "Food", "2 A&S", "Groceries", "Albert Heijn", "", "€142.80").forEachIndexed { col, text -> tab.set(7, col, text) }
        }
        compose.linkLedgerSheet()
        compose.tapIn("dashboard_list", "dashboard_review_duplicates")
        compose.idleUntil { compose.taggedIds("transactions_duplicate_").size == 1 }
        // The group id is read from the screen rather than assumed, since it comes from the synced
        // rows' ids.
        val group = compose.taggedIds("transactions_duplicate_").single()
        tap("transactions_remove_duplicate_$group")
        compose.waitForText("Removed duplicate row from Transactions sheet")
        compose.idleUntil { !compose.hasNodeTagged("transactions_duplicate_$group") }
        synchronized(app.standIns.google) {
            assertEquals(1, tab.rows.count { "Albert Heijn" in it })
            // Exactly one Albert Heijn row is left, and the tab is down to 7 rows.
            assertEquals(7, tab.rows.size)
        }
        compose.onNodeWithTag("transactions_tab_rows").performClick()
        // The rows tab shows the ledger as synced from the sheet after the removal.
        compose.waitForText("5 of 5 rows")
    }
}
