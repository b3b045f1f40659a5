/*
 * The data model for line charts: points grouped into styled series, a data set of series, and the
 * shared grey used by axis, legend and reference drawing.
 */
package io.talvovex.charts.line

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import io.talvovex.charts.DashPattern

/** The grey of axis labels, legend labels and reference lines. */
val axisLabelGrey = Color(0xFF6B7280)

@Immutable
data class LineDataPoint(val x: Float, val y: Float)

/**
 * One line: drawn in [color], or along [strokeGradientColors] when it holds at least two colours,
 * dashed when [dashPattern] is set.
 */
@Immutable
data class LineSeries(
    val label: String,
    val points: List<LineDataPoint>,
    val color: Color = Color(0xFF4F46E5),
    val strokeGradientColors: List<Color> = emptyList(),
    val dashPattern: DashPattern? = null,
) {
    // A single-colour list does not count as a gradient; such a series draws in color instead.
    val hasStrokeGradient: Boolean get() = strokeGradientColors.size >= 2
}

@Immutable
data class LineDataSet(val series: List<LineSeries>)
