/*
 * Handles one tap per gesture by snapshotting the current style, axes, series, density and trig
 * cache from their State holders. It rebuilds every series vertex from the animation engine's
 * current values, finds the vertex nearest the touch, and reports a select or deselect through the
 * callback in onSeriesSelectedState. Reading the State values inside each gesture means the latest
 * values apply without restarting the pointer input.
 */
package io.talvovex.charts.radar

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.hypot

/**
 * Handles the tap-to-select gesture in the radar chart overlay.
 *
 * For each gesture, waits for a pointer-down event, computes whether the tap falls within the chart's
 * selection threshold (48 dp) of any series vertex, and toggles selection accordingly.
 * Fires haptic feedback when a new series is selected and a selection haptic is set.
 */
internal suspend fun PointerInputScope.handleRadarTap(
    styleState: State<RadarChartStyle>,
    axesState: State<List<RadarAxis>>,
    seriesState: State<List<RadarSeries>>,
    densityState: State<Density>,
    trigCacheState: State<AxisTrigCache>,
    maxLabelDimState: State<Float>,
    animationEngine: RadarChartAnimationEngine,
    selectedSeriesState: State<RadarSeries?>,
    onSeriesSelectedState: State<(RadarSeries?) -> Unit>,
    selectionHapticState: State<HapticFeedbackType?>,
    haptic: HapticFeedback,
) {
    awaitEachGesture {
        val down = awaitFirstDown()
        val touchPos = down.position

        val style = styleState.value
        val axes = axesState.value
        val series = seriesState.value
        val density = densityState.value
        val trig = trigCacheState.value
        val maxLabelDim = maxLabelDimState.value

        val n = axes.size
        // A polygon needs at least three axes, and the trig cache must cover every axis index;
        // otherwise the tap ends with no change to selection.
        if (n < 3 || trig.cosA.size < n) return@awaitEachGesture
        val cx = size.width / 2f
        val cy = size.height / 2f
        // Keeps room for labels outside the polygon, for example padding 8px plus half of a 40px
        // label gives a 28px gap.
        val maxLabelDimToRadiusGap = if (style.showLabels) {
            with(density) { style.labelPadding.toPx() } + maxLabelDim / 2f
        } else {
            0f
        }
        val radius = resolveRadarRadius(
            style,
            size.width,
            size.height,
            maxLabelDimToRadiusGap,
            density,
        )
        var bestSeries: RadarSeries? = null
        var minDistance = Float.MAX_VALUE
        for (s in series) {
            for (i in 0 until n) {
                val axis = axes[i]
                val key = "${s.id}::${axis.id}"
                // Uses the animated value, so hits match where the vertex is drawn mid-animation;
                // a missing animatable places the vertex at the center.
                val anim = animationEngine.valueAnimatables[key]?.value ?: 0f
                // Clamps to the chart edge, for example 150 over a max of 100 gives 1.5, which
                // becomes 1.
                val normalizedV = (anim / axis.maxValue).coerceIn(0f, 1f)
                val vx = cx + radius * normalizedV * trig.cosA[i]
                val vy = cy + radius * normalizedV * trig.sinA[i]
                val dx = touchPos.x - vx
                val dy = touchPos.y - vy
                val dist = hypot(dx.toDouble(), dy.toDouble()).toFloat()
                // A strict comparison means that on equal distances the earlier series in the list
                // wins.
                if (dist < minDistance) {
                    minDistance = dist
                    bestSeries = s
                }
            }
        }
        val thresholdPx = with(density) { 48.dp.toPx() } // Standard 48dp touch target
        if (bestSeries != null && minDistance < thresholdPx) {
            // Toggle selection
            if (selectedSeriesState.value?.id == bestSeries.id) {
                onSeriesSelectedState.value.invoke(null) // Deselect
            } else {
                selectionHapticState.value?.let { haptic.performHapticFeedback(it) }
                onSeriesSelectedState.value.invoke(bestSeries) // Select
            }
        } else {
            // A tap away from every vertex clears an existing selection and skips the callback
            // when nothing is selected.
            if (selectedSeriesState.value != null) {
                onSeriesSelectedState.value.invoke(null) // Deselect
            }
        }
    }
}
