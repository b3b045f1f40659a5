/*
 * Defines a pluggable hook that draws the selected slice's highlight inside a DrawScope, given the
 * pie's geometry, the slice's centroid and mid angle, and text-measuring tools.
 */
package io.talvovex.charts.pie

import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.LayoutDirection

@Stable
interface PieChartSelectionRenderer {
    /**
     * Called with the entry to highlight; tooltipCache holds text layouts measured ahead of time.
     */
    fun DrawScope.drawSelection(
        entry: PieEntry,
        pieCenter: Offset,
        pieRadius: Float,
        sliceCentroid: Offset,
        midAngleDegrees: Float,
        textMeasurer: TextMeasurer,
        tooltipCache: Map<String, TextLayoutResult>,
        layoutDirection: LayoutDirection
    )
}
