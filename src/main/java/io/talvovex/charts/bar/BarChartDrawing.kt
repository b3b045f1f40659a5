/*
 * Draws the bar chart onto a DrawScope in passes: gridlines with their axis labels, then bars with
 * their category and value labels, then the selection chrome. drawVerticalGrid pairs with vertical
 * bars and drawHorizontalGrid with horizontal ones. Both bar drawers share the forEachBar walk
 * over category runs, and they size every bar from the ChartAnimationEngine's animated height,
 * occupancy and emphasis, so the geometry follows the animations frame by frame. The reusable
 * Paths and text caches are passed in and are reset or keyed before each use. SelectedBarBounds
 * carries the selected rectangle from the bar pass to drawBarSelection, so the selection must be
 * drawn after the bars in the same frame.
 */
package io.talvovex.charts.bar

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp
import io.talvovex.charts.DashStroke
import io.talvovex.charts.formatChartValue

/** The selected bar's rectangle, written by the bar pass and read by the selection pass. */
internal class SelectedBarBounds {
    var rect: Rect? = null
}

/**
 * Strokes one straight gridline through the shared path, dashed when a dash stroke is given.
 */
private fun DrawScope.drawGridLine(
    axisConfig: AxisConfig,
    gridDash: DashStroke?,
    gridPath: Path,
    start: Offset,
    end: Offset,
) {
    // The path is reused for every line, so without the reset each stroke would redraw all earlier
    // lines.
    gridPath.reset()
    gridPath.moveTo(start.x, start.y)
    gridPath.lineTo(end.x, end.y)
    // Without a dash the cap falls back to Butt, so solid and dashed lines end at the same points.
    val stroke = Stroke(axisConfig.gridStrokeWidth.toPx(), cap = gridDash?.cap ?: StrokeCap.Butt, pathEffect = gridDash?.pathEffect)
    drawPath(gridPath, axisConfig.gridColor, style = stroke)
}

/** yAxisSteps + 1 horizontal gridlines, each with its value label in the axis column. */
internal fun drawVerticalGrid(
    scope: DrawScope,
    axisConfig: AxisConfig,
    gridDash: DashStroke?,
    gridPath: Path,
    yAxisTextLayouts: Map<Int, TextLayoutResult>,
    yAxisWidthPx: Float,
    topSpacePx: Float,
    bottomSpacePx: Float,
    chartHeight: Float,
    isRtl: Boolean,
) = with(scope) {
    // In LTR the axis label column sits at the left and the lines start after it. In RTL the
    // column moves to the right edge and the lines end before it.
    val startX = if (isRtl) 0f else yAxisWidthPx
    val endX = if (isRtl) size.width - yAxisWidthPx else size.width
    val pad = axisConfig.yAxisLabelPadding.toPx()
    for (i in 0..axisConfig.yAxisSteps) {
        // Step 0 is the chart's bottom and the last step its top. With topSpacePx 20, chartHeight
        // 200 and 4 steps, step 1 lies at 20 + 200 − 50 = 170.
        val y = topSpacePx + chartHeight - chartHeight * i / axisConfig.yAxisSteps
        drawGridLine(axisConfig, gridDash, gridPath, Offset(startX, y), Offset(endX, y))
        val layout = yAxisTextLayouts[i]
        if (axisConfig.showYAxis && layout != null) {
            // LTR labels are right-aligned to end pad before the plot. RTL labels start pad past
            // the lines' end.
            val x = if (isRtl) endX + pad else yAxisWidthPx - pad - layout.size.width
            // Labels are centred vertically on their gridline.
            drawText(layout, topLeft = Offset(x, y - layout.size.height / 2f))
        }
    }
}

/** yAxisSteps + 1 vertical gridlines across the value axis, each labelled below the chart. */
internal fun drawHorizontalGrid(
    scope: DrawScope,
    axisConfig: AxisConfig,
    gridDash: DashStroke?,
    gridPath: Path,
    yAxisTextLayouts: Map<Int, TextLayoutResult>,
    chartLeft: Float,
    chartRight: Float,
    chartBottom: Float,
    hChartWidth: Float,
    horizontalTopPadPx: Float,
    isRtl: Boolean,
) = with(scope) {
    for (i in 0..axisConfig.yAxisSteps) {
        // Step i lies i/yAxisSteps of the way along the value axis. RTL measures from chartRight
        // so that values grow leftward.
        val offset = hChartWidth * i / axisConfig.yAxisSteps
        val x = if (isRtl) chartRight - offset else chartLeft + offset
        drawGridLine(axisConfig, gridDash, gridPath, Offset(x, horizontalTopPadPx), Offset(x, chartBottom))
        val layout = yAxisTextLayouts[i]
        if (axisConfig.showYAxis && layout != null) {
            // Each label is centred under its line, 4dp below the chart bottom.
            drawText(layout, topLeft = Offset(x - layout.size.width / 2f, chartBottom + 4.dp.toPx()))
        }
    }
}

/**
 * One bar: its gradient runs from the base to the tip, and the tip's corners are rounded where
 * [roundTip] is set (only a stack's last segment has them).
 */
private fun DrawScope.drawBar(
    rect: Rect,
    colors: List<Color>,
    stops: FloatArray?,
    cornerRadiusPx: Float,
    roundTip: Boolean,
    vertical: Boolean,
    isRtl: Boolean,
    alpha: Float,
    barPath: Path,
) {
    // Zero-size bars, such as ones still growing from 0 or fully shrunk, and bars without colours
    // draw nothing.
    if (rect.width <= 0f || rect.height <= 0f || colors.isEmpty()) return
    // Explicit stops are used only when there is one per colour. Otherwise the colours are spread
    // evenly.
    val stopPairs = stops?.takeIf { it.size == colors.size }?.let { s -> Array(s.size) { s[it] to colors[it] } }
    // The gradient start is the bar's base: the bottom for vertical bars, the right edge for RTL
    // horizontal bars, the left edge otherwise.
    val (start, end) = when {
        vertical -> Offset(0f, rect.bottom) to Offset(0f, rect.top)
        isRtl -> Offset(rect.right, 0f) to Offset(rect.left, 0f)
        else -> Offset(rect.left, 0f) to Offset(rect.right, 0f)
    }
    val brush = when {
        // A single colour needs no gradient.
        colors.size == 1 -> SolidColor(colors[0])
        stopPairs != null -> Brush.linearGradient(*stopPairs, start = start, end = end)
        else -> Brush.linearGradient(colors, start, end)
    }
    // The radius is capped at half the shorter side, so the two tip corners never overlap on a
    // thin or short bar.
    val r = CornerRadius(if (roundTip) cornerRadiusPx.coerceAtMost(minOf(rect.width, rect.height) / 2f) else 0f)
    val none = CornerRadius.Zero
    // RoundRect takes its corners in the order top-left, top-right, bottom-right, bottom-left.
    // Only the two tip corners are rounded, so the base sits square on the axis or on the segment
    // below it.
    val roundRect = when {
        vertical -> RoundRect(rect, r, r, none, none)
        isRtl -> RoundRect(rect, r, none, none, r)
        else -> RoundRect(rect, none, r, r, none)
    }
    // The path is shared across bars and cleared before each one.
    barPath.reset()
    barPath.addRoundRect(roundRect)
    drawPath(barPath, brush, alpha = alpha)
}

/** The value label: past the tip of a grouped bar, inside a stacked segment where it fits. */
private fun DrawScope.drawValueLabel(
    entry: BarEntry,
    rect: Rect,
    stacked: Boolean,
    vertical: Boolean,
    isRtl: Boolean,
    valueTextCache: MutableMap<Int, TextLayoutResult>,
    textMeasurer: TextMeasurer,
    style: TextStyle,
    alpha: Float,
) {
    // An empty rectangle gets no label, so a bar at zero height shows no value.
    if (rect.width <= 0f || rect.height <= 0f) return
    // Layouts are keyed by the float's bit pattern, so bars with equal values reuse one measured
    // layout.
    val layout = valueTextCache.getOrPut(entry.value.toBits()) {
        textMeasurer.measure(formatChartValue(entry.value), style)
    }
    val w = layout.size.width
    val h = layout.size.height
    val gap = 2.dp.toPx()
    val topLeft = when {
        // A stacked segment too small to hold its label shows none, rather than spilling onto its
        // neighbours.
        stacked && (w > rect.width || h > rect.height) -> return
        stacked -> Offset(rect.center.x - w / 2f, rect.center.y - h / 2f)
        // Above the tip with a 2dp gap for vertical bars. For horizontal bars, past the tip's end,
        // which is the left end in RTL.
        vertical -> Offset(rect.center.x - w / 2f, rect.top - gap - h)
        isRtl -> Offset(rect.left - gap - w, rect.center.y - h / 2f)
        else -> Offset(rect.right + gap, rect.center.y - h / 2f)
    }
    drawText(layout, topLeft = topLeft, alpha = alpha)
}

/**
 * Walks the category runs as processTouch does, handing each bar's rectangle and the start of
 * each run's slot to [draw].
 */
private inline fun forEachBar(
    renderEntries: List<BarEntry>,
    barLayout: BarGroupLayout,
    animationEngine: ChartAnimationEngine,
    style: ChartStyle,
    stacked: Boolean,
    slotThickness: Float,
    slotGap: Float,
    origin: Float,
    onRun: (first: BarEntry, slotStart: Float) -> Unit,
    draw: (entry: BarEntry, offset: Float, thickness: Float, base: Float, isLast: Boolean) -> Unit,
) {
    // slotPosition counts slots, and it is fractional while categories open or close.
    var slotPosition = 0f
    var position = 0
    while (position < renderEntries.size) {
        // Entries of a category are contiguous, so one inner loop consumes a whole run.
        val category = barLayout.categoryOf[position]
        val groupStart = position
        var subBarCount = 0f
        var widestSubBar = 0f
        // subBarCount sums the run's occupancies and widestSubBar keeps the largest. A run with
        // occupancies 1, 1 and 0.5 gives 2.5 bars of width and a slot of 1.
        while (position < renderEntries.size && barLayout.categoryOf[position] == category) {
            val occupancy = animationEngine.slotOccupancy(renderEntries[position].id)
            if (occupancy > widestSubBar) widestSubBar = occupancy
            subBarCount += occupancy
            position++
        }
        // Stacked segments fill the whole slot. Grouped bars split it by the summed occupancy, so
        // bars thin smoothly as a sibling widens in.
        val thickness = if (stacked) slotThickness else groupedBarThickness(slotThickness, subBarCount, style.groupSpacingFactor)
        val gap = if (stacked) 0f else groupedBarGap(slotThickness, subBarCount, style.groupSpacingFactor)
        // The slot start comes from the position before this run advances it. onRun therefore
        // labels the run at its own slot.
        val slotStart = barSlotOffset(slotPosition, origin, slotThickness, slotGap)
        onRun(renderEntries[groupStart], slotStart)
        // A category advances the walk only by its widest bar. A category whose bars are all
        // entering or leaving opens or closes its slot gradually.
        slotPosition += widestSubBar
        var subBarPositionEnd = 0f
        var base = 0f
        for (pos in groupStart until position) {
            val entry = renderEntries[pos]
            // Grouped bars step along the slot by the occupancy before them. With thickness t and
            // gap g, the second full bar starts at slotStart + (t + g).
            val offset = if (stacked) slotStart else slotStart + groupedBarOffset(subBarPositionEnd, thickness, gap)
            subBarPositionEnd += animationEngine.slotOccupancy(entry.id)
            // The last entry of the run is flagged so that only a stack's top segment gets rounded
            // corners.
            draw(entry, offset, thickness, base, pos == position - 1)
            // Each stacked segment starts where the segments below it end, following their
            // animated values.
            if (stacked) base += animationEngine.heightAnimatables[entry.id]?.value ?: 0f
        }
    }
}

/** Vertical bars at the geometry processTouch hit-tests, with category and value labels. */
internal fun drawVerticalBars(
    scope: DrawScope,
    dataSet: BarDataSet,
    renderEntries: List<BarEntry>,
    style: ChartStyle,
    animationEngine: ChartAnimationEngine,
    colorStopArrays: Map<String, FloatArray?>,
    barGradients: Map<String, List<Color>>,
    xLabelLayouts: Map<String, TextLayoutResult>,
    valueTextCache: MutableMap<Int, TextLayoutResult>,
    textMeasurer: TextMeasurer,
    centeredValueTextStyle: TextStyle,
    barPath: Path,
    selectedEntry: BarEntry?,
    maxBarValue: Float,
    barWidth: Float,
    barGap: Float,
    yAxisWidthPx: Float,
    bottomSpacePx: Float,
    chartHeight: Float,
    cornerRadiusPx: Float,
    isRtl: Boolean,
    barLayout: BarGroupLayout,
    groupMode: BarGroupMode,
    selectedBarBounds: SelectedBarBounds,
) = with(scope) {
    // Cleared first so that a selected bar that is not drawn this frame leaves no stale rectangle
    // for the selection pass.
    selectedBarBounds.rect = null
    val stacked = groupMode == BarGroupMode.Stacked
    // The value axis's zero line sits above the space reserved for category labels.
    val baseY = size.height - bottomSpacePx
    forEachBar(
        renderEntries, barLayout, animationEngine, style, stacked, barWidth, barGap, yAxisWidthPx,
        onRun = { first, slotStart ->
            val layout = xLabelLayouts[first.id] ?: return@forEachBar
            val x = mirrorForRtl(slotStart, size.width, barWidth, isRtl) + barWidth / 2f
            drawText(layout, topLeft = Offset(x - layout.size.width / 2f, baseY + (bottomSpacePx - layout.size.height) / 2f))
        },
    ) { entry, offset, thickness, base, isLast ->
        val value = animationEngine.heightAnimatables[entry.id]?.value ?: 0f
        // The animated value is scaled to the plot height: a value of 50 with maxBarValue 200 and
        // chartHeight 160 draws 40px.
        val height = value / maxBarValue * chartHeight
        // A stacked segment's bottom is lifted by the scaled sum of the segments below it, which
        // is 0 in grouped mode.
        val bottom = baseY - base / maxBarValue * chartHeight
        // Offsets are laid out left to right, so in RTL each bar is mirrored across the canvas.
        val left = mirrorForRtl(offset, size.width, thickness, isRtl)
        val rect = Rect(left, bottom - height, left + thickness, bottom)
        // The same emphasis alpha fades both the bar and its value label while another bar is
        // selected.
        val alpha = animationEngine.emphasisOf(entry.id)
        drawBar(
            rect, barGradients[entry.id].orEmpty(), colorStopArrays[entry.id], cornerRadiusPx,
            !stacked || isLast, true, isRtl, alpha, barPath,
        )
        drawValueLabel(entry, rect, stacked, true, isRtl, valueTextCache, textMeasurer, centeredValueTextStyle, alpha)
        // Records this frame's rectangle for drawBarSelection.
        if (entry.id == selectedEntry?.id) selectedBarBounds.rect = rect
    }
}

/** Horizontal bars at the geometry processTouch hit-tests, with category and value labels. */
internal fun drawHorizontalBars(
    scope: DrawScope,
    dataSet: BarDataSet,
    renderEntries: List<BarEntry>,
    style: ChartStyle,
    animationEngine: ChartAnimationEngine,
    colorStopArrays: Map<String, FloatArray?>,
    barGradients: Map<String, List<Color>>,
    xLabelLayouts: Map<String, TextLayoutResult>,
    valueTextCache: MutableMap<Int, TextLayoutResult>,
    textMeasurer: TextMeasurer,
    centeredValueTextStyle: TextStyle,
    barPath: Path,
    selectedEntry: BarEntry?,
    maxBarValue: Float,
    barThickness: Float,
    barGap: Float,
    chartLeft: Float,
    chartRight: Float,
    hChartWidth: Float,
    horizontalTopPadPx: Float,
    cornerRadiusPx: Float,
    isRtl: Boolean,
    barLayout: BarGroupLayout,
    groupMode: BarGroupMode,
    selectedBarBounds: SelectedBarBounds,
) = with(scope) {
    // Cleared for the same reason as in drawVerticalBars.
    selectedBarBounds.rect = null
    val stacked = groupMode == BarGroupMode.Stacked
    // Category labels sit 8dp outside the plot, before chartLeft in LTR and past chartRight in
    // RTL.
    val labelGap = 8.dp.toPx()
    forEachBar(
        renderEntries, barLayout, animationEngine, style, stacked, barThickness, barGap, horizontalTopPadPx,
        onRun = { first, slotStart ->
            val layout = xLabelLayouts[first.id] ?: return@forEachBar
            val x = if (isRtl) chartRight + labelGap else chartLeft - labelGap - layout.size.width
            drawText(layout, topLeft = Offset(x, slotStart + barThickness / 2f - layout.size.height / 2f))
        },
    ) { entry, offset, thickness, base, isLast ->
        val value = animationEngine.heightAnimatables[entry.id]?.value ?: 0f
        // The value runs along the width: the animated value over maxBarValue, times hChartWidth.
        val width = value / maxBarValue * hChartWidth
        val baseWidth = base / maxBarValue * hChartWidth
        // In RTL bars grow leftward from chartRight, so the left edge subtracts both the stacked
        // base and the bar's own width.
        val left = if (isRtl) chartRight - baseWidth - width else chartLeft + baseWidth
        // Slots run top to bottom from horizontalTopPadPx and are not mirrored in RTL.
        val rect = Rect(left, offset, left + width, offset + thickness)
        val alpha = animationEngine.emphasisOf(entry.id)
        drawBar(
            rect, barGradients[entry.id].orEmpty(), colorStopArrays[entry.id], cornerRadiusPx,
            !stacked || isLast, false, isRtl, alpha, barPath,
        )
        drawValueLabel(entry, rect, stacked, false, isRtl, valueTextCache, textMeasurer, centeredValueTextStyle, alpha)
        if (entry.id == selectedEntry?.id) selectedBarBounds.rect = rect
    }
}

/** Hands the selected bar's rectangle to the selection renderer; no renderer, no chrome. */
internal fun drawBarSelection(
    scope: DrawScope,
    selectedEntry: BarEntry,
    orientation: BarOrientation,
    selectionRenderer: BarChartSelectionRenderer?,
    animationEngine: ChartAnimationEngine,
    textMeasurer: TextMeasurer,
    selectionCache: MutableMap<String, Any>,
    selectedBarBounds: SelectedBarBounds,
) {
    // The selected bar may not have been drawn this frame, for example before the data holds it.
    // In that case there is no chrome.
    val rect = selectedBarBounds.rect ?: return
    if (selectionRenderer == null) return
    // drawSelection is a DrawScope extension member, so it is called inside the renderer's scope
    // on the chart's DrawScope.
    with(selectionRenderer) {
        scope.drawSelection(selectedEntry, rect, orientation, textMeasurer, selectionCache, scope.layoutDirection)
    }
}
