package io.talvovex.charts.line

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

/**
 * `pointerInput` handler for the LineChart's axis-bound selection gesture.
 *
 * Listens for a press or drag on the chart canvas and reports the index of the
 * nearest point along the X axis via [currentOnPointSelected].
 * Fires haptic feedback whenever the selected index changes. Behaves as a
 * no-op when `crosshairConfig.enabled = false`.
 */
internal class LineChartPointerHandler(
    private val crosshairConfig: LineCrosshairConfig,
    private val gestureInsets: PlotInsets,
    private val currentAxisX: State<FloatArray>,
    private val currentDensity: State<Density>,
    private val style: LineChartStyle,
    private val currentIsRtl: State<Boolean>,
    private val currentShowYLabels: State<Boolean>,
    private val currentMaxYLabelWidth: State<Float>,
    private val currentYTitleHeight: State<Float>,
    private val currentWidestDotPx: State<Float>,
    private val currentXMin: State<Float>,
    private val currentXMax: State<Float>,
    private val currentXIsPinned: State<Boolean>,
    private val currentSelectionHaptic: State<HapticFeedbackType?>,
    private val haptic: HapticFeedback,
    private val currentOnPointSelected: State<(Int?) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // When disabled, the handler returns without awaiting any gesture, so it consumes no
        // events and never reports a selection.
        if (!crosshairConfig.enabled) return

        awaitEachGesture {
            val xs = currentAxisX.value
            // With no X values there is nothing to select, so the gesture awaits the press and
            // ends without reporting anything, not even null.
            if (xs.isEmpty()) {
                awaitFirstDown(requireUnconsumed = false)
                return@awaitEachGesture
            }
            // Plot geometry is resolved once per gesture, before the first down.
            val labelGapPx = with(currentDensity.value) { style.labelGap.toPx() }
            val rtl = currentIsRtl.value
            val insets = computePlotInsets(
                gestureInsets,
                size.width,
                size.height,
                labelGapPx,
                if (currentShowYLabels.value) currentMaxYLabelWidth.value else 0f,
                0f,
                currentYTitleHeight.value,
                0f,
                rtl,
                currentWidestDotPx.value,
            )
            val left = insets.left
            val right = insets.right
            val axMin = currentXMin.value
            val axMax = currentXMax.value
            val restrict = currentXIsPinned.value

            fun nearest(touchX: Float): Int =
                nearestAxisIndex(xs, touchX, axMin, axMax, left, right, rtl, restrict)

            var lastIdx = -1
            // A down that another handler already consumed still starts a selection.
            val firstDown = awaitFirstDown(requireUnconsumed = false)
            val first = nearest(firstDown.position.x)
            // A negative index means no point matched, so the first down reports nothing.
            if (first >= 0) {
                lastIdx = first
                currentSelectionHaptic.value?.let { haptic.performHapticFeedback(it) }
                currentOnPointSelected.value(first)
            }
            while (true) {
                val ev = awaitPointerEvent(pass = PointerEventPass.Main)
                // The gesture ends when an event carries no changes or the pointer lifts.
                val change = ev.changes.firstOrNull() ?: break
                if (!change.pressed) break
                val idx = nearest(change.position.x)
                // Moves that match no point are consumed but keep the last selection unreported.
                if (idx < 0) {
                    change.consume()
                    continue
                }
                // Haptics fire only when the index changes, while the callback runs on every
                // matched move.
                if (idx != lastIdx) {
                    lastIdx = idx
                    currentSelectionHaptic.value?.let { haptic.performHapticFeedback(it) }
                }
                currentOnPointSelected.value(idx)
                change.consume()
            }
            // Clear the selection once the pointer lifts.
            currentOnPointSelected.value(null)
        }
    }
}
