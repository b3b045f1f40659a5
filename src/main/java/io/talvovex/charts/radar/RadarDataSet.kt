/*
 * The radar data model: axes with their own scale, series keyed by axis id, the data set pairing
 * them, and a holder for per-axis cos and sin shared by the drawing code.
 */
package io.talvovex.charts.radar

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** One spoke of the chart; values on it are scaled against [maxValue]. */
@Immutable
data class RadarAxis(val id: String, val label: String, val maxValue: Float)

/** One polygon: its value on each axis, keyed by the axis id; a missing axis counts as 0. */
@Immutable
data class RadarSeries(
    val id: String,
    val label: String,
    val values: Map<String, Float>,
    val color: Color,
)

/**
 * The order of axes fixes their order around the chart and the column order of the key matrix.
 */
@Immutable
data class RadarDataSet(val axes: List<RadarAxis>, val series: List<RadarSeries>)

/** Cached cos and sin of each axis angle. */
@Immutable
class AxisTrigCache(val cosA: FloatArray, val sinA: FloatArray)
