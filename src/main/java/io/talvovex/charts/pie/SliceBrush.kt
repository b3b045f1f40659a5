/*
 * A sealed set of slice fill styles: one solid colour, or a colour list for a linear, radial or
 * sweep gradient.
 */
package io.talvovex.charts.pie

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

sealed interface SliceBrush {
    @Immutable
    data class Solid(val color: Color) : SliceBrush

    @Immutable
    data class Linear(
        val colors: List<Color>,
        val angleDegrees: Float = 45f,
    ) : SliceBrush

    @Immutable
    data class Radial(
        val colors: List<Color>,
    ) : SliceBrush

    @Immutable
    data class Sweep(
        val colors: List<Color>,
    ) : SliceBrush
}
