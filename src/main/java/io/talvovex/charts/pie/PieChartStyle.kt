/*
 * Holds the pie's appearance settings in degrees, fractions and Dp; the tap handler clamps
 * donutRatio to 0–0.9 before using it.
 */
package io.talvovex.charts.pie

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp

@Immutable
data class PieChartStyle(
    val startAngle: Float = -90f,
    val donutRatio: Float = 0.45f,
    val sliceSpacingAngle: Float = 2f,
    val unselectedAlpha: Float = 0.30f,
    val selectedScale: Float = 1.05f,
    val outerRadius: Dp = Dp.Unspecified,
    val fillFraction: Float = 0.6f,
    val minSliceAngle: Float = 0f,
)
