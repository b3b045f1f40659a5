package io.talvovex.charts

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import kotlin.math.abs

/** True when the pixel at (x, y) is [color], within a small tolerance per channel. */
fun ImageBitmap.hasColorAt(x: Float, y: Float, color: Color): Boolean {
    val p = toPixelMap()[x.toInt(), y.toInt()]
    return abs(p.red - color.red) < 0.05f && abs(p.green - color.green) < 0.05f &&
        abs(p.blue - color.blue) < 0.05f
}
