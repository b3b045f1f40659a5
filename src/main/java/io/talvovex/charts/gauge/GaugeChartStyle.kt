package io.talvovex.charts.gauge

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Angles are in degrees, clockwise from three o'clock; the default arc opens at the bottom.
 * [outerRadius] left unspecified fills the smaller side less the room for tick labels.
 */
@Immutable
data class GaugeChartStyle(
    val startAngle: Float = 135f,
    val sweepAngle: Float = 270f,
    val arcWidth: Dp = 20.dp,
    val arcGradientColors: List<Color> = listOf(Color(0xFF22C55E), Color(0xFFEAB308), Color(0xFFEF4444)),
    val trackColor: Color = Color(0xFFE5E7EB),
    val showValueArc: Boolean = true,
    val valueArcColor: Color = Color(0xFF1E3A8A),
    val outerRadius: Dp = Dp.Unspecified,
    val minSize: Dp = 160.dp,
    val centerContentOffset: Dp = 0.dp,
)

/** Major ticks split the sweep into [majorTickCount] steps, each labelled at its ends. */
@Immutable
data class GaugeTickConfig(
    val majorTickCount: Int = 5,
    val minorTicksPerMajor: Int = 3,
    val majorTickLength: Dp = 10.dp,
    val minorTickLength: Dp = 5.dp,
    val tickWidth: Dp = 1.5.dp,
    val tickColor: Color = Color(0xFF6B7280),
    val showLabels: Boolean = true,
    val labelFormatter: (Float) -> String = { it.toInt().toString() },
    val labelColor: Color = Color(0xFF6B7280),
    val labelFontSize: TextUnit = 11.sp,
    val labelPadding: Dp = 8.dp,
)

/** The needle reaches [lengthFraction] of the radius from the hub. */
@Immutable
data class GaugeNeedleConfig(
    val color: Color = Color(0xFF111827),
    val lengthFraction: Float = 0.8f,
    val baseWidth: Dp = 6.dp,
    val hubRadius: Dp = 8.dp,
    val hubColor: Color = Color(0xFF111827),
)
