/*
 * Shared test helpers: a per-pixel colour probe on captured images, and a HapticFeedback that only
 * counts its calls so tests can compare the count with the number of selections they expect.
 */
package io.talvovex.charts

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlin.math.abs

/** True when the pixel at (x, y) is [color], within a small tolerance per channel. */
fun ImageBitmap.hasColorAt(x: Float, y: Float, color: Color): Boolean {
    // Coordinates are truncated to whole pixels. Alpha must be above 0.9, so a transparent pixel
    // never matches even when its channels do.
    val p = toPixelMap()[x.toInt(), y.toInt()]
    return abs(p.red - color.red) < 0.05f && abs(p.green - color.green) < 0.05f &&
        abs(p.blue - color.blue) < 0.05f && p.alpha > 0.9f
}

/** Counts the haptics a chart fires. */
class RecordingHaptic : HapticFeedback {
    var count = 0
    override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) {
        count++
    }
}
