package io.talvovex.charts.gauge

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * A value range drawn along the gauge arc in its own gradient; [label] names it in the spoken
 * description.
 */
@Immutable
data class GaugeZone(
    val id: String,
    val range: ClosedFloatingPointRange<Float>,
    val label: String,
    val gradientColors: List<Color> = emptyList(),
)
