/*
 * Handles one tap on the pie by reading the first pointer down and turning it into a radius and an
 * angle from the style's start angle. That angle is matched against precomputed angle ranges to
 * pick a slice. State holders are read when the tap arrives, so the current style, selection and
 * callback are used.
 */
package io.talvovex.charts.pie

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.Density
import io.talvovex.charts.toDegrees
import kotlin.math.atan2
import kotlin.math.hypot

internal suspend fun AwaitPointerEventScope.handlePieTap(
    currentStyle: State<PieChartStyle>,
    currentIsRtl: State<Boolean>,
    currentDensity: State<Density>,
    currentSelectedEntry: State<PieEntry?>,
    currentOnSliceSelected: State<(PieEntry?) -> Unit>,
    sliceTouchBounds: State<List<Pair<PieEntry, ClosedFloatingPointRange<Float>>>>,
    currentSelectionHaptic: State<HapticFeedbackType?>,
    haptic: HapticFeedback
) {
    val down = awaitFirstDown()
    val touchPos = down.position
    val activeStyle = currentStyle.value
    val activeIsRtl = currentIsRtl.value
    val activeDensity = currentDensity.value
    val cx = size.width / 2f
    val cy = size.height / 2f
    // Mirror the horizontal position in right-to-left layouts.
    var touchX = touchPos.x
    if (activeIsRtl) touchX = size.width - touchX
    val dx = touchX - cx
    val dy = touchPos.y - cy
    val touchRadius = hypot(dx, dy)
    val maxRadius = resolveOuterRadius(activeStyle, size.width, size.height, activeDensity)
    // The inner radius limits hits to the ring; with a 100 px outer radius and a ratio of 0.45,
    // only 45–100 px counts.
    val innerRadius = maxRadius * activeStyle.donutRatio.coerceIn(0f, 0.9f)
    if (touchRadius in innerRadius..maxRadius) {
        // With startAngle -90, a touch straight below the center gives atan2 = 90°, so 180° from
        // the start; % keeps the sign, so negative values are shifted up by 360.
        val angleFromStart =
            (atan2(dy.toDouble(), dx.toDouble()).toDegrees().toFloat() - activeStyle.startAngle) % 360f
        val pointerAngle = if (angleFromStart < 0) angleFromStart + 360f else angleFromStart
        // The first range that contains the angle wins, and an angle outside every range counts as
        // no hit.
        val hit =
            sliceTouchBounds.value.firstOrNull { it.second.contains(pointerAngle) }?.first
        if (hit != null) {
            // Matching is by id, so tapping the selected slice again clears it without haptics.
            if (currentSelectedEntry.value?.id == hit.id) {
                currentOnSliceSelected.value(null)
            } else {
                currentSelectionHaptic.value?.let { haptic.performHapticFeedback(it) }
                currentOnSliceSelected.value(hit)
            }
        } else {
            currentOnSliceSelected.value(null)
        }
    } else if (currentSelectedEntry.value != null) {
        currentOnSliceSelected.value(null)
    }
}
