/*
 * Draws the radar chart in layers: a concentric grid, spokes, series polygons and axis labels. All
 * of them read shared per-axis cos and sin arrays and a radius from resolveRadarRadius. Series
 * vertices come from the animation engine's current values through normalizedVertex, using a
 * row-major key matrix indexed by render position. The grid and fill Paths are passed in and reset
 * on each use, so the same instances can be reused across frames.
 */
package io.talvovex.charts.radar

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlin.math.min

/** The chart's radius in px: the style's own, else half the smaller side less the label room. */
internal fun resolveRadarRadius(
    style: RadarChartStyle,
    width: Float,
    height: Float,
    labelHalfSpan: Float,
    density: Density,
): Float = if (style.outerRadius != Dp.Unspecified) {
    // An explicit style radius wins. Otherwise the radius is half the smaller side less the label
    // room, and never negative.
    with(density) { style.outerRadius.toPx() }
} else {
    (min(width, height) / 2f - labelHalfSpan).coerceAtLeast(0f)
}

/**
 * Int overload for callers holding the canvas size in pixels.
 */
internal fun resolveRadarRadius(
    style: RadarChartStyle,
    width: Int,
    height: Int,
    labelHalfSpan: Float,
    density: Density,
): Float = resolveRadarRadius(style, width.toFloat(), height.toFloat(), labelHalfSpan, density)

/** A series' animated value on an axis as a fraction of the axis maximum, clamped to 0..1. */
internal fun normalizedVertex(
    engine: RadarChartAnimationEngine,
    keyMatrix: Array<String>,
    seriesIndex: Int,
    axisIndex: Int,
    axisCount: Int,
    axes: List<RadarAxis>,
): Float {
    // The matrix is row-major by series. With 5 axes, series 1 on axis 2 reads slot 7. A slot
    // outside the matrix draws the vertex at the centre.
    val key = keyMatrix.getOrNull(seriesIndex * axisCount + axisIndex) ?: return 0f
    val value = engine.valueAnimatables[key]?.value ?: 0f
    // Example: value 8 on an axis with maxValue 10 gives 0.8 of the radius. Overshoot during a
    // spring is clamped to the outer ring.
    return (value / axes[axisIndex].maxValue).coerceIn(0f, 1f)
}

/** Traces a closed polygon whose i-th corner lies at fraction(i) of the radius on axis i. */
private fun Path.polygon(
    cosA: FloatArray,
    sinA: FloatArray,
    axisCount: Int,
    center: Offset,
    radius: Float,
    fraction: (Int) -> Float,
) {
    // Clears the reused path so it holds only this polygon.
    reset()
    for (i in 0 until axisCount) {
        val x = center.x + radius * fraction(i) * cosA[i]
        val y = center.y + radius * fraction(i) * sinA[i]
        if (i == 0) moveTo(x, y) else lineTo(x, y)
    }
    close()
}

/** [RadarChartStyle.gridLevels] concentric polygons. */
internal fun drawRadarGrid(
    scope: DrawScope,
    style: RadarChartStyle,
    gridPath: Path,
    cosA: FloatArray,
    sinA: FloatArray,
    axisCount: Int,
    center: Offset,
    radius: Float,
) = with(scope) {
    // Rings sit at level / gridLevels of the radius: 0.25, 0.5, 0.75 and 1 for 4 levels. A level
    // count of 0 draws no rings.
    for (level in 1..style.gridLevels) {
        gridPath.polygon(cosA, sinA, axisCount, center, radius) { level.toFloat() / style.gridLevels }
        drawPath(gridPath, style.gridColor, style = Stroke(style.gridStrokeWidth.toPx()))
    }
}

/** A spoke from the centre to the outer ring on each axis. */
internal fun drawRadarAxes(
    scope: DrawScope,
    style: RadarChartStyle,
    cosA: FloatArray,
    sinA: FloatArray,
    axisCount: Int,
    center: Offset,
    radius: Float,
) = with(scope) {
    for (i in 0 until axisCount) {
        val end = Offset(center.x + radius * cosA[i], center.y + radius * sinA[i])
        drawLine(style.axisColor, center, end, style.gridStrokeWidth.toPx())
    }
}

/** Each series' polygon filled and stroked in its colour, faded while another is selected. */
internal fun drawRadarSeries(
    scope: DrawScope,
    axes: List<RadarAxis>,
    renderSeries: List<RadarSeries>,
    style: RadarChartStyle,
    animationEngine: RadarChartAnimationEngine,
    keyMatrix: Array<String>,
    fillPath: Path,
    cosA: FloatArray,
    sinA: FloatArray,
    axisCount: Int,
    center: Offset,
    radius: Float,
) = with(scope) {
    // The index here is the position in renderSeries, so keyMatrix must be built in that same
    // order, including exiting series.
    renderSeries.forEachIndexed { si, series ->
        fillPath.polygon(cosA, sinA, axisCount, center, radius) { ai ->
            normalizedVertex(animationEngine, keyMatrix, si, ai, axisCount, axes)
        }
        val alpha = animationEngine.emphasisOf(series.id)
        // The fill fades with emphasis. An unselected series under the defaults fills at 0.3 ×
        // 0.25 = 0.075. Later series paint over earlier ones.
        drawPath(fillPath, series.color, alpha = alpha * style.fillAlpha)
        drawPath(fillPath, series.color, alpha = alpha, style = Stroke(style.seriesStrokeWidth.toPx()))
    }
}

/** Each axis label centred just outside the outer ring, at its axis angle. */
internal fun drawRadarLabels(
    scope: DrawScope,
    axes: List<RadarAxis>,
    style: RadarChartStyle,
    axisLabelLayouts: Map<String, TextLayoutResult>,
    cosA: FloatArray,
    sinA: FloatArray,
    axisCount: Int,
    center: Offset,
    radius: Float,
) = with(scope) {
    val distance = radius + style.labelPadding.toPx()
    for (i in 0 until axisCount) {
        // Axes without a measured layout get no label.
        val layout = axisLabelLayouts[axes[i].id] ?: continue
        val topLeft = Offset(
            center.x + distance * cosA[i] - layout.size.width / 2f,
            center.y + distance * sinA[i] - layout.size.height / 2f,
        )
        drawText(layout, topLeft = topLeft)
    }
}
