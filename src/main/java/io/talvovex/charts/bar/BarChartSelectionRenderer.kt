/*
 * Defines the pluggable selection chrome for the bar chart and its default tooltip. The chart
 * passes in the selected entry and the rectangle its bar pass recorded. TooltipSelectionRenderer
 * measures the entry's label and value and caches the layout under that text in the chart-owned
 * cache. It then places a rounded box beside the bar, clamped to the canvas, and draws the text
 * inset by the padding.
 */
package io.talvovex.charts.bar

import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.talvovex.charts.formatChartValue

/**
 * Strategy interface for the selection chrome of the bar chart, drawn over the bars.
 * Implementations may keep what they measure in [tooltipCache], which the chart clears when the
 * text measurer or the renderer changes.
 */
@Stable
interface BarChartSelectionRenderer {
    fun DrawScope.drawSelection(
        entry: BarEntry,
        barBounds: Rect,
        orientation: BarOrientation,
        textMeasurer: TextMeasurer,
        tooltipCache: MutableMap<String, Any>,
        layoutDirection: LayoutDirection,
    )
}

/**
 * The default selection: a tooltip with the entry's label and value beside the selected bar,
 * above it when vertical, past its end when horizontal, kept inside the canvas.
 */
class TooltipSelectionRenderer(
    private val textStyle: TextStyle = TextStyle(color = Color.White, fontSize = 12.sp),
    private val background: Color = Color(0xE6111827),
) : BarChartSelectionRenderer {
    override fun DrawScope.drawSelection(
        entry: BarEntry,
        barBounds: Rect,
        orientation: BarOrientation,
        textMeasurer: TextMeasurer,
        tooltipCache: MutableMap<String, Any>,
        layoutDirection: LayoutDirection,
    ) {
        val text = "${barEntryName(entry)}: ${formatChartValue(entry.value)}"
        // The measured layout is cached under the text itself, so reselecting a bar with the same
        // name and value skips measuring.
        val layout = tooltipCache.getOrPut(text) { textMeasurer.measure(text, textStyle) } as TextLayoutResult
        val pad = 6.dp.toPx()
        val gap = 4.dp.toPx()
        // The box is the text plus 6dp of padding on every side.
        val box = Size(layout.size.width + pad * 2, layout.size.height + pad * 2)
        val rtl = layoutDirection == LayoutDirection.Rtl
        // Vertical bars get the box centred above the bar top, 4dp clear of it. Horizontal bars
        // get it vertically centred past the bar's end, on the left in RTL.
        val (left, top) = if (orientation == BarOrientation.Vertical) {
            barBounds.center.x - box.width / 2f to barBounds.top - gap - box.height
        } else {
            (if (rtl) barBounds.left - gap - box.width else barBounds.right + gap) to
                barBounds.center.y - box.height / 2f
        }
        // Clamping keeps the box on the canvas. The upper bound is floored at 0 so that the range
        // stays valid when the box is larger than the canvas, which pins it at 0. On a 300px
        // canvas, an 80px box computed at x = −10 moves to 0.
        val topLeft = Offset(
            left.coerceIn(0f, (size.width - box.width).coerceAtLeast(0f)),
            top.coerceIn(0f, (size.height - box.height).coerceAtLeast(0f)),
        )
        // The corner radius is half the padding.
        drawRoundRect(background, topLeft, box, CornerRadius(pad / 2f))
        drawText(layout, topLeft = topLeft + Offset(pad, pad))
    }
}
