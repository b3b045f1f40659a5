/*
 * Layout arithmetic for the line chart. computePlotInsets turns padding and the measured axis
 * labels and titles into the plot rectangle. nearestAxisIndex maps a touch x back to the data
 * index drawn closest to it within that rectangle. Both follow the same RTL rule: the y axis moves
 * to the right, and x values run from right to left.
 */
package io.talvovex.charts.line

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/** When disabled, the pointer handler reports no selection. */
@Immutable
data class LineCrosshairConfig(val enabled: Boolean = true)

/** [labelGap] separates the axis labels from the plot. */
@Immutable
data class LineChartStyle(val labelGap: Dp = 4.dp)

/**
 * Four sides in px. Given to [computePlotInsets] they are padding from the canvas edges; what it
 * returns are the plot's edges as coordinates.
 */
@Immutable
data class PlotInsets(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 0f,
    val bottom: Float = 0f,
)

/**
 * The plot's edges inside a [width] by [height] canvas: the y labels, the label gap and the y
 * title take the start side (the right in RTL), the x labels and x title the bottom, and half the
 * widest dot stays inside every edge so dots are not clipped.
 */
internal fun computePlotInsets(
    base: PlotInsets,
    width: Int,
    height: Int,
    labelGapPx: Float,
    yLabelWidth: Float,
    xLabelHeight: Float,
    yTitleHeight: Float,
    xTitleHeight: Float,
    rtl: Boolean,
    widestDotPx: Float,
): PlotInsets {
    /**
     * The label gap is added only when there are labels to separate. Example: y title 14, y labels
     * 30 and gap 4 give 48 px.
     */
    val yAxis = yTitleHeight + yLabelWidth + if (yLabelWidth > 0f) labelGapPx else 0f
    val xAxis = xTitleHeight + xLabelHeight + if (xLabelHeight > 0f) labelGapPx else 0f
    val dot = widestDotPx / 2f
    /**
     * Left and top are offsets, while right and bottom are subtracted from the canvas size.
     * Example: width 400, no padding, widest dot 6 and yAxis 48 in LTR give left 51 and right 397.
     */
    return PlotInsets(
        left = base.left + dot + if (rtl) 0f else yAxis,
        top = base.top + dot,
        right = width - base.right - dot - if (rtl) yAxis else 0f,
        bottom = height - base.bottom - xAxis - dot,
    )
}

/**
 * The index of the x value drawn nearest [touchX], with min..max mapped onto left..right (from
 * the right in RTL). With [restrict], only values inside min..max count; -1 where none does.
 */
internal fun nearestAxisIndex(
    xs: FloatArray,
    touchX: Float,
    min: Float,
    max: Float,
    left: Float,
    right: Float,
    rtl: Boolean,
    restrict: Boolean,
): Int {
    val span = max - min
    var best = -1
    var bestDistance = Float.MAX_VALUE
    // Empty xs, or with restrict every value outside min..max, leaves the result at -1.
    for (i in xs.indices) {
        val x = xs[i]
        if (restrict && (x < min || x > max)) continue
        // When all x values are equal (a zero span), every point is placed at the middle of the
        // plot.
        val fraction = if (span == 0f) 0.5f else (x - min) / span
        val position = if (rtl) right - fraction * (right - left) else left + fraction * (right - left)
        val distance = abs(position - touchX)
        // The comparison is strict, so a tie keeps the earlier index.
        if (distance < bestDistance) {
            bestDistance = distance
            best = i
        }
    }
    return best
}
