package io.talvovex.charts.radar

import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.LayoutDirection

/**
 * Strategy interface for custom rendering of selected mark overlays on the radar chart.
 *
 * When a series is selected, the [drawSelection] method is called to paint
 * its selection overlay.
 */
@Stable
public interface RadarChartSelectionRenderer {
    /**
     * Paints the selection overlay for the selected [series] into the receiver draw scope.
     *
     * @param series The currently selected series data.
     * @param axes The axis definitions used for label placement and value scaling.
     * @param vertices Canvas-space vertex positions for the selected series.
     * @param center Center point of the radar polygon in canvas space.
     * @param chartRadius Radius of the chart in canvas-space pixels.
     * @param textMeasurer Text measurer for laying out tooltip and label text.
     * @param tooltipCache Pre-computed tooltip text layout results.
     * @param layoutDirection The layout direction for RTL/LTR-aware text positioning.
     */
    public fun DrawScope.drawSelection(
        series: RadarSeries,
        axes: List<RadarAxis>,
        vertices: List<Offset>,
        center: Offset,
        chartRadius: Float,
        textMeasurer: TextMeasurer,
        tooltipCache: Map<String, TextLayoutResult>,
        layoutDirection: LayoutDirection
    )
}
