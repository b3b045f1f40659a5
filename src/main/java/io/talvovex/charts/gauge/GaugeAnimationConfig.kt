/*
 * Holds the needle's animation settings; the default spring's damping ratio of 0.45 is below 1, so
 * it overshoots before settling.
 */
package io.talvovex.charts.gauge

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Immutable

@Immutable
data class GaugeAnimationConfig(
    val needleSpec: AnimationSpec<Float> = spring(dampingRatio = 0.45f, stiffness = 200f),
    val initialDelayMs: Long = 200L,
)
