/*
 * Three Compose charts draw spending and balance data on a Canvas and turn taps into a selection
 * that the text above or inside each chart shows. The donut leaves its selection with the caller:
 * a tap is hit-tested by radius and angle, then reported through onSelectCategory. The two line
 * charts keep their own selected index, which is reset when their input list changes. They map a
 * tap to the nearest point using the same ChartPaddingX and even spacing that their drawing uses.
 * The projection chart scales its planned line, its baseline line and a dashed buffer line against
 * one shared value range.
 */
package com.example.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.domain.CategorySpendSlice
import com.example.domain.ForesightMonthProjection
import com.example.domain.LedgerCategory
import com.example.domain.formatMoney
import com.example.ui.TrendPoint
import com.example.ui.theme.editorialFigureStyle
import com.example.ui.theme.tabularAmountStyle
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

// The line charts' side padding: their drawing and their tap handlers read this one value, so
// each tap maps onto the drawn points.
private val ChartPaddingX = 14.dp

/**
 * Draws one arc per slice, sized by its share of the summed spentOut, clockwise from the top. The
 * chart keeps no selection of its own: taps only call onSelectCategory, and the highlight follows
 * the selectedCategory passed back in. With no slices, or a total of zero, it draws a plain
 * outline ring with a fixed zero amount instead.
 */
@Composable
fun CategoryDonutChart(
    slices: List<CategorySpendSlice>,
    selectedCategory: LedgerCategory?,
    onSelectCategory: (LedgerCategory?) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on slices, so the sum is computed again only when a different list arrives.
    val total = remember(slices) { slices.sumOf { it.spentOut } }
    // Null when nothing is selected or when the selected category has no slice; the centre text
    // then falls back to the total.
    val activeSlice = slices.firstOrNull { it.category == selectedCategory }

    // The factor scales every drawn sweep. animateFloatAsState starts at its first target, so the
    // arcs grow with the spring only when slices change from empty to non-empty.
    val sweepTarget = if (slices.isNotEmpty()) 1f else 0f
    val sweepAnimated by animateFloatAsState(
        targetValue = sweepTarget,
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 260f),
        label = "donut_sweep"
    )
    // Read here because the Canvas draw block is not composable and cannot read MaterialTheme
    // itself.
    val outline = MaterialTheme.colorScheme.outlineVariant
    Box(
        modifier = modifier.size(220.dp),
        contentAlignment = Alignment.Center
    ) {
        // Guards the division by total below; a list whose amounts are all zero takes the empty
        // branch.
        if (slices.isNotEmpty() && total > 0.0) {
            // Each entry: slice, start angle and drawn sweep (shortened by a gap between arcs)
            val sweeps = remember(slices) {
                // Arcs are separated by a 3.2° gap only when there are at least two of them, so a
                // single slice draws a closed ring. The 2° floor keeps tiny slices visible.
                // Example: amounts 300 and 100 give sweeps of 270 and 90, drawn from -90 as 266.8°
                // and from 180 as 86.8°.
                val arcGap = if (slices.size > 1) 3.2f else 0f
                // In Compose, 0° points to three o'clock and angles grow clockwise, so -90 is the
                // top.
                var startAngle = -90f
                slices.map { slice ->
                    val sweep = (slice.spentOut / total * 360.0).toFloat()
                    val arcSweep = (sweep - arcGap).coerceAtLeast(2f)
                    // startAngle advances by the full sweep, not the shortened one, so each gap
                    // sits at the end of its arc and later arcs keep their true positions.
                    Triple(slice, startAngle, arcSweep).also { startAngle += sweep }
                }
            }
            
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(sweeps, selectedCategory) {
                        detectTapGestures { tap ->
                            val cx = size.width / 2f
                            val cy = size.height / 2f
                            val dx = tap.x - cx
                            val dy = tap.y - cy
                            val distance = hypot(dx, dy)
                            // The tappable band runs from 42% of half the canvas out to its edge.
                            // This is wider than the drawn stroke: at 220dp the band is 46.2 to
                            // 110dp from the centre, while the stroke covers about 79 to 105dp.
                            val radius = minOf(size.width, size.height) / 2f
                            // Taps in the hole or outside the ring clear the selection
                            if (distance < radius * 0.42f || distance > radius) {
                                onSelectCategory(null)
                            } else {
                                // atan2 returns -180..180 with 0 at the right. Screen y grows
                                // downward, so this matches drawArc's clockwise angles.
                                var tapAngle = (atan2(dy, dx) * 180.0 / Math.PI).toFloat()
                                // Map into the arcs' range, which starts at the top (-90°)
                                if (tapAngle < -90f) tapAngle += 360f
                                // A tap that lands in a gap between arcs matches nothing, so it
                                // clears the selection. Tapping the slice that is already selected
                                // selects it again rather than toggling it off.
                                val matched = sweeps.firstOrNull { (_, start, arcSweep) ->
                                    tapAngle >= start && tapAngle <= start + arcSweep
                                }
                                onSelectCategory(matched?.first?.category)
                            }
                        }
                    }
            ) {
                // The stroke is centred on the inset oval, so a 26dp stroke with an 18dp inset
                // stays inside the canvas.
                val strokeBase = 26.dp.toPx()
                val inset = 18.dp.toPx()
                val arcTopLeft = Offset(inset, inset)
                val arcSize = Size(size.width - inset * 2f, size.height - inset * 2f)

                sweeps.forEach { (slice, start, arcSweep) ->
                    val isActive = selectedCategory == null || slice.category == selectedCategory
                    val stroke = if (slice.category == selectedCategory) strokeBase + 5.dp.toPx() else strokeBase
                    val alpha = if (isActive) 1f else 0.28f
                    // Butt caps end exactly at each arc's ends. Round caps would reach half a
                    // stroke into the gaps.
                    drawArc(
                        color = slice.category.color.copy(alpha = alpha),
                        startAngle = start,
                        sweepAngle = arcSweep * sweepAnimated,
                        useCenter = false,
                        topLeft = arcTopLeft,
                        size = arcSize,
                        style = Stroke(width = stroke, cap = StrokeCap.Butt)
                    )
                }
            }
            
            // The horizontal padding keeps the centre text inside the hole.
            Column(
                modifier = Modifier.padding(horizontal = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = activeSlice?.category?.title ?: "Total Out",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelMedium
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = formatMoney(activeSlice?.spentOut ?: total),
                    style = editorialFigureStyle.copy(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = MaterialTheme.typography.headlineSmall.fontSize
                    ),
                    textAlign = TextAlign.Center
                )
                // toInt truncates the share, so 33.9 is shown as 33%.
                activeSlice?.let {
                    Text(
                        text = "${it.sharePercent.toInt()}% of spend",
                        color = it.category.color,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        } else {
            // Without topLeft or size, the arc uses the whole canvas, unlike the inset arcs above.
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawArc(
                    color = outline,
                    startAngle = 0f,
                    sweepAngle = 360f,
                    useCenter = false,
                    style = Stroke(width = 24.dp.toPx(), cap = StrokeCap.Round)
                )
            }
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A literal string rather than formatMoney output.
                Text(
                    text = "€0.00",
                    style = editorialFigureStyle.copy(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = MaterialTheme.typography.headlineMedium.fontSize
                    )
                )
                Text(
                    text = "No expenses",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Plots expenseOut per point as a smoothed line over a gradient fill, with dots. The selected
 * index is local state, reset to the last point when points changes; the header shows that point's
 * label and amounts. An empty list shows a hint instead of the chart.
 */
@Composable
fun SpendingTrendChart(
    points: List<TrendPoint>,
    modifier: Modifier = Modifier
) {
    // coerceAtLeast(0) is needed because lastIndex is -1 for an empty list.
    var selectedIndex by remember(points) { mutableIntStateOf(points.lastIndex.coerceAtLeast(0)) }
    val primary = MaterialTheme.colorScheme.primary
    val grid = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)
    val surface = MaterialTheme.colorScheme.surface

    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        if (points.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(140.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Select a wider period to inspect spending trends",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Column is inline, so this return leaves the whole composable. That skips the label
            // row below, which reads points.first().
            return
        }

        // Clamped in case the index is outside the current list; points is non-empty at this
        // point.
        val activePoint = points.getOrNull(selectedIndex.coerceIn(0, points.lastIndex))
        activePoint?.let { point ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = point.label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        text = "Out ${formatMoney(point.expenseOut)}",
                        style = tabularAmountStyle.copy(
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = MaterialTheme.typography.labelLarge.fontSize
                        )
                    )
                    // Income is shown only when it is positive, so the header shows expense alone
                    // on days without income.
                    if (point.incomeIn > 0) {
                        Text(
                            text = "In ${formatMoney(point.incomeIn)}",
                            style = tabularAmountStyle.copy(
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = MaterialTheme.typography.labelLarge.fontSize
                            )
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
        }

        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(155.dp)
                .pointerInput(points) {
                    detectTapGestures { tap ->
                        if (points.size <= 1) return@detectTapGestures
                        val paddingX = ChartPaddingX.toPx()
                        val usableWidth = (size.width - paddingX * 2f).coerceAtLeast(1f)
                        // The step matches the drawn x spacing: the first point is at paddingX and
                        // the last at the width minus paddingX.
                        val step = usableWidth / (points.size - 1).toFloat()
                        // Rounds to the nearest point. With step 100px, a tap 190px in selects
                        // index 2.
                        val idx = ((tap.x - paddingX) / step).roundToInt()
                        // Taps left of the first point or right of the last one clamp to the end
                        // indices.
                        selectedIndex = idx.coerceIn(0, points.lastIndex)
                    }
                }
        ) {
            val paddingX = ChartPaddingX.toPx()
            val paddingTop = 12.dp.toPx()
            val paddingBottom = 18.dp.toPx()
            val chartWidth = (size.width - paddingX * 2f).coerceAtLeast(1f)
            val chartHeight = (size.height - paddingTop - paddingBottom).coerceAtLeast(1f)

            // The floor of 10 keeps a series of all zeros from dividing by zero. Such a series
            // lies on the bottom edge.
            val maxExpense = points.maxOfOrNull { it.expenseOut }?.coerceAtLeast(10.0) ?: 100.0
            // Adds 15% headroom. A maximum of 200 becomes 230, so the highest point sits at about
            // 87% of the plot height.
            val adjustedMax = maxExpense * 1.15

            // Four dashed lines at 0, 1/3, 2/3 and the full plot height, including the top and
            // bottom edges.
            for (i in 0 until 4) {
                val y = paddingTop + chartHeight * (i / 3f)
                drawLine(
                    color = grid,
                    start = Offset(paddingX, y),
                    end = Offset(size.width - paddingX, y),
                    strokeWidth = 0.8.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), phase = 0f)
                )
            }

            val pointsCoords = points.mapIndexed { index, point ->
                val x = if (points.size == 1) {
                    paddingX + chartWidth / 2f
                } else {
                    paddingX + (index.toFloat() / (points.size - 1).toFloat()) * chartWidth
                }
                // The clamp pins negative amounts to the bottom edge.
                val expenseRatio = (point.expenseOut / adjustedMax).toFloat().coerceIn(0f, 1f)
                val y = paddingTop + (1f - expenseRatio) * chartHeight
                Offset(x, y)
            }

            // The fill and the line need at least two points; a lone point is drawn only as a dot.
            if (pointsCoords.size >= 2) {
                // The area runs down to the plot's bottom edge. Its top edge uses straight
                // segments, while the stroke drawn next uses curves.
                val fillPath = Path().apply {
                    moveTo(pointsCoords.first().x, paddingTop + chartHeight)
                    pointsCoords.forEach { lineTo(it.x, it.y) }
                    lineTo(pointsCoords.last().x, paddingTop + chartHeight)
                    close()
                }
                drawPath(
                    path = fillPath,
                    brush = Brush.verticalGradient(
                        colors = listOf(primary.copy(alpha = 0.12f), Color.Transparent),
                        startY = paddingTop,
                        endY = paddingTop + chartHeight
                    )
                )

                // Smooth curve: control points sit halfway between neighbouring points
                val linePath = Path().apply {
                    moveTo(pointsCoords.first().x, pointsCoords.first().y)
                    for (i in 1 until pointsCoords.size) {
                        val prev = pointsCoords[i - 1]
                        val curr = pointsCoords[i]
                        val midX = (prev.x + curr.x) / 2f
                        // Both control points share midX and keep the y of their own endpoint, so
                        // each point has a flat tangent. Each segment moves monotonically between
                        // the two y values, so the curve never overshoots above or below them.
                        cubicTo(midX, prev.y, midX, curr.y, curr.x, curr.y)
                    }
                }
                drawPath(
                    path = linePath,
                    color = primary,
                    style = Stroke(
                        width = 2.dp.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round
                    )
                )
            }

            // The selected dot is larger, and a surface-coloured inner circle drawn over it turns
            // it into a ring.
            pointsCoords.forEachIndexed { index, offset ->
                val selected = index == selectedIndex
                drawCircle(
                    color = if (selected) primary else primary.copy(alpha = 0.65f),
                    radius = if (selected) 4.8.dp.toPx() else 2.8.dp.toPx(),
                    center = offset
                )
                if (selected) {
                    drawCircle(
                        color = surface,
                        radius = 2.dp.toPx(),
                        center = offset
                    )
                }
            }
        }

        // Shows the first, middle and last labels. With 2 points only the ends appear, and a
        // single point shows its label twice. The middle index is size / 2, which is 2 for both 4
        // and 5 points.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = points.first().label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            if (points.size > 2) {
                Text(
                    text = points[points.size / 2].label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Text(
                text = points.last().label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Compares projected endingBalance (solid line with fill) against baselineOnlyEndingBalance
 * (dashed) month by month, with a dashed line at safetyBuffer. A tap selects a month, whose
 * figures appear above the chart. An empty list renders nothing.
 */
@Composable
fun ForesightProjectionChart(
    projections: List<ForesightMonthProjection>,
    safetyBuffer: Double,
    modifier: Modifier = Modifier
) {
    val primary = MaterialTheme.colorScheme.primary
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f)
    val warning = MaterialTheme.colorScheme.error
    val grid = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)

    // Everything below relies on this return, since it uses first(), last() and size / 2.
    if (projections.isEmpty()) return

    // The initial selection is the last month, which shows the furthest projection first.
    var selectedIndex by remember(projections) { mutableIntStateOf(projections.lastIndex) }

    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        val activeProjection = projections.getOrNull(selectedIndex.coerceIn(0, projections.lastIndex))
        activeProjection?.let { projection ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text(
                        text = projection.monthLabel,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Text(
                        text = formatMoney(projection.endingBalance),
                        style = editorialFigureStyle.copy(
                            color = if (projection.belowSafetyBuffer) warning else primary,
                            fontSize = MaterialTheme.typography.titleLarge.fontSize
                        )
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = "Baseline",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Text(
                        text = formatMoney(projection.baselineOnlyEndingBalance),
                        style = tabularAmountStyle.copy(
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                            fontWeight = FontWeight.Medium
                        )
                    )
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
        }

        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(175.dp)
                .pointerInput(projections) {
                    detectTapGestures { tap ->
                        val paddingX = ChartPaddingX.toPx()
                        val usableWidth = (size.width - paddingX * 2f).coerceAtLeast(1f)
                        // coerceAtLeast(1) avoids division by zero for a single month. The step is
                        // then the full width, and any tap clamps to index 0.
                        val step = usableWidth / (projections.size - 1).coerceAtLeast(1).toFloat()
                        val idx = ((tap.x - paddingX) / step).roundToInt()
                        selectedIndex = idx.coerceIn(0, projections.lastIndex)
                    }
                }
        ) {
            val paddingX = ChartPaddingX.toPx()
            val paddingY = 14.dp.toPx()
            val chartWidth = (size.width - paddingX * 2f).coerceAtLeast(1f)
            val chartHeight = (size.height - paddingY * 2f).coerceAtLeast(1f)

            // safetyBuffer is included in the range, so the buffer line always falls inside the
            // plot.
            val allValues = projections.flatMap { listOf(it.endingBalance, it.baselineOnlyEndingBalance) } + safetyBuffer
            // This is 8% below the minimum, also for a negative minimum: -500 becomes -540, so a
            // deficit is drawn above the bottom edge.
            val minVal = (allValues.minOrNull() ?: 0.0).let { it - abs(it) * 0.08 }
            // Adds 6% headroom and keeps the range at least 100 wide. If every value is 1000,
            // minVal is 920 and maxVal is 1060, since 1060 is above 920 + 100.
            val maxVal = ((allValues.maxOrNull() ?: 10000.0) * 1.06).coerceAtLeast(minVal + 100.0)
            val valueRange = (maxVal - minVal).coerceAtLeast(1.0)

            // Linear mapping from value to y, clamped to the plot: minVal lands at the bottom edge
            // and maxVal at the top edge.
            fun yFor(value: Double): Float {
                val ratio = ((value - minVal) / valueRange).toFloat().coerceIn(0f, 1f)
                return paddingY + (1f - ratio) * chartHeight
            }

            val bufferY = yFor(safetyBuffer)
            drawLine(
                color = warning.copy(alpha = 0.55f),
                start = Offset(paddingX, bufferY),
                end = Offset(size.width - paddingX, bufferY),
                strokeWidth = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f), 0f)
            )

            // Three solid rows: top, middle and bottom of the plot.
            for (row in 0 until 3) {
                val y = paddingY + chartHeight * (row / 2f)
                drawLine(
                    color = grid,
                    start = Offset(paddingX, y),
                    end = Offset(size.width - paddingX, y),
                    strokeWidth = 0.75.dp.toPx()
                )
            }

            // Both series share x positions. A single month is drawn at the left edge because its
            // x ratio is 0 / 1, unlike the centred single point in the trend chart.
            val baselineCoords = projections.mapIndexed { index, projection ->
                val x = paddingX + (index.toFloat() / (projections.size - 1).coerceAtLeast(1).toFloat()) * chartWidth
                Offset(x, yFor(projection.baselineOnlyEndingBalance))
            }
            val customCoords = projections.mapIndexed { index, projection ->
                val x = paddingX + (index.toFloat() / (projections.size - 1).coerceAtLeast(1).toFloat()) * chartWidth
                Offset(x, yFor(projection.endingBalance))
            }

            // The baseline uses straight dashed segments and gets no fill.
            if (baselineCoords.size >= 2) {
                val baselinePath = Path().apply {
                    moveTo(baselineCoords.first().x, baselineCoords.first().y)
                    baselineCoords.drop(1).forEach { lineTo(it.x, it.y) }
                }
                drawPath(
                    path = baselinePath,
                    color = secondary,
                    style = Stroke(
                        width = 1.5.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f)
                    )
                )
            }

            // The planned series gets the same gradient area as the trend chart, but with straight
            // segments instead of curves.
            if (customCoords.size >= 2) {
                val fillPath = Path().apply {
                    moveTo(customCoords.first().x, paddingY + chartHeight)
                    customCoords.forEach { lineTo(it.x, it.y) }
                    lineTo(customCoords.last().x, paddingY + chartHeight)
                    close()
                }
                drawPath(
                    path = fillPath,
                    brush = Brush.verticalGradient(
                        colors = listOf(primary.copy(alpha = 0.10f), Color.Transparent),
                        startY = paddingY,
                        endY = paddingY + chartHeight
                    )
                )

                val linePath = Path().apply {
                    moveTo(customCoords.first().x, customCoords.first().y)
                    customCoords.drop(1).forEach { lineTo(it.x, it.y) }
                }
                drawPath(
                    path = linePath,
                    color = primary,
                    style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
            }

            customCoords.forEachIndexed { index, coord ->
                val projection = projections[index]
                // The colour comes from each projection's belowSafetyBuffer flag; the chart does
                // not compare the balance with safetyBuffer itself.
                val dotColor = if (projection.belowSafetyBuffer) warning else primary
                drawCircle(
                    color = dotColor,
                    radius = if (index == selectedIndex) 4.8.dp.toPx() else 2.6.dp.toPx(),
                    center = coord
                )
            }
        }
        Spacer(modifier = Modifier.height(6.dp))

        // With one month, all three labels show the same month.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = projections.first().monthLabel,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            Text(
                text = projections[projections.size / 2].monthLabel,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            Text(
                text = projections.last().monthLabel,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The legend colours are the same values used for the planned line, the baseline line
            // and the buffer line.
            LegendDot(primary, "Planned")
            LegendDot(secondary, "Baseline")
            LegendDot(warning, "Buffer ${formatMoney(safetyBuffer)}")
        }
    }
}

/**
 * Draws an 8dp filled dot next to a label. The radius is left at drawCircle's default, half the
 * canvas's smaller side, so the dot fills its canvas.
 */
@Composable
private fun LegendDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Canvas(modifier = Modifier.size(8.dp)) {
            drawCircle(color = color)
        }
        Spacer(modifier = Modifier.width(5.dp))
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
