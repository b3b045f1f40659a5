/*
 * Sizes the pie. Example: a 300 by 200 canvas with fillFraction 0.8 gives 200 / 2 × 0.8 = 80 px,
 * unless outerRadius is set, in which case that value is used directly.
 */
package io.talvovex.charts.pie

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/** The pie's outer radius in px: the style's own, else fillFraction of half the smaller side. */
internal fun resolveOuterRadius(style: PieChartStyle, width: Int, height: Int, density: Density): Float =
    if (style.outerRadius != Dp.Unspecified) {
        with(density) { style.outerRadius.toPx() }
    } else {
        minOf(width, height) / 2f * style.fillFraction
    }
