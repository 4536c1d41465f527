package com.example.ui.components

import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.example.ui.TrendPoint
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A tap on a drawn point of the trend chart selects that point, not its neighbour. */
@RunWith(RobolectricTestRunner::class)
class ChartsTapTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun tappingADrawnPointSelectsIt() {
        val points = (0..4).map { TrendPoint("day $it", expenseOut = 10.0 * (it + 1), incomeIn = 0.0) }
        compose.setContent { SpendingTrendChart(points, Modifier.width(300.dp).testTag("trend")) }
        compose.onNodeWithTag("trend").performTouchInput {
            // Points are drawn 14 dp in from each side, evenly spaced; tap the canvas just left of
            // point 1.
            val pad = 14.dp.toPx()
            click(Offset(pad + (width - 2 * pad) / 4f - 2.dp.toPx(), 120.dp.toPx()))
        }
        compose.onNodeWithText("day 1").assertExists()
    }
}
