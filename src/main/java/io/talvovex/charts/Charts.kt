/*
 * Shared helpers for the charts. They format values for labels and spoken text, convert between
 * degrees and radians, and turn a Dp dash pattern into px intervals and then into a butt-capped
 * Compose dash effect. They also read from the composition's MotionDurationScale whether motion is
 * turned off. dashIntervalsOf feeds toDashStroke, so a null pattern stays null through both and
 * the stroke is drawn solid.
 */
package io.talvovex.charts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/** A value rounded to two decimals, whole values without a decimal point: 80 rather than 80.0. */
internal fun formatChartValue(value: Float): String {
    // Scales by 100, rounds to the nearest whole number and scales back: 3.14159 gives 314 and
    // then 3.14, and 79.999 gives 8000 and then 80.0.
    val rounded = Math.round(value * 100f) / 100f
    // A zero remainder after dividing by 1 means a whole value, which is printed through Int so
    // that 80.0 reads "80".
    return if (rounded % 1f == 0f) rounded.toInt().toString() else rounded.toString()
}

/** Converts an angle in degrees to radians. */
fun toRadians(degrees: Float): Double = Math.toRadians(degrees.toDouble())

/** Converts an angle in radians to degrees. */
fun Double.toDegrees(): Double = Math.toDegrees(this)

/**
 * A dash pattern in Dp, shared by gridlines, reference lines and line series: each dash of
 * [dashLength] is followed by a gap of [gapLength].
 */
@Immutable
data class DashPattern(val dashLength: Dp, val gapLength: Dp)

/** The pattern's dash and gap in px, or null where there is no pattern. */
fun dashIntervalsOf(pattern: DashPattern?, density: Density): FloatArray? =
    pattern?.let { with(density) { floatArrayOf(it.dashLength.toPx(), it.gapLength.toPx()) } }

/** A ready-made dash: the path effect with the cap its strokes are drawn with. */
@Immutable
class DashStroke(val pathEffect: PathEffect, val cap: StrokeCap)

/** This pattern as a butt-capped dash stroke in px, or null where there is no pattern. */
fun DashPattern?.toDashStroke(density: Density): DashStroke? =
    dashIntervalsOf(this, density)?.let { DashStroke(PathEffect.dashPathEffect(it), StrokeCap.Butt) }

/**
 * True when the platform has animations turned off: the [MotionDurationScale] in the
 * composition's effect context scales every duration to 0.
 */
@Composable
fun rememberEffectiveReduceMotion(): Boolean =
    rememberCoroutineScope().coroutineContext[MotionDurationScale]?.scaleFactor == 0f
