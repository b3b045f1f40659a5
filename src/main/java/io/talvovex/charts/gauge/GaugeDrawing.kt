/*
 * Geometry helpers and DrawScope painters for the gauge. valueToAngle and computeArcGradientStops
 * turn values and colour lists into angles and sweep-gradient stops, and resolveGaugeRadius sizes
 * the dial. The painters then draw the track, arc fill, value arc, ticks, labels, needle and hub
 * from those results. All of them share one angle convention: degrees clockwise from three
 * o'clock, with RTL mirroring value fractions across the sweep. Tick positions come from the
 * cached cos and sin in TickTrigData rather than being recomputed, and the needle reuses a
 * caller-owned Path. Compose paints later draw calls over earlier ones, so the order in which a
 * caller invokes these painters decides what ends up on top.
 */
package io.talvovex.charts.gauge

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import io.talvovex.charts.toRadians
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Cached cos and sin of every major and minor tick angle. */
internal class TickTrigData(
    val majorCos: FloatArray,
    val majorSin: FloatArray,
    val minorCos: FloatArray,
    val minorSin: FloatArray,
)

/**
 * The arc angle of [value], clamped to the range. RTL mirrors the sweep, so the minimum sits at
 * its far end, as the zones do.
 */
internal fun valueToAngle(
    value: Float,
    minValue: Float,
    maxValue: Float,
    startAngle: Float,
    sweepAngle: Float,
    isRtl: Boolean,
): Float {
    /**
     * A zero or inverted range maps every value to fraction 0, which avoids dividing by zero.
     */
    val range = maxValue - minValue
    val fraction = if (range <= 0f) 0f else ((value - minValue) / range).coerceIn(0f, 1f)
    /**
     * Example: min 0, max 100, value 72, start 135, sweep 270 gives fraction 0.72 and 135 + 194.4
     * = 329.4 degrees. In RTL it gives 135 + 270 × 0.28 = 210.6 degrees.
     */
    return startAngle + sweepAngle * (if (isRtl) 1f - fraction else fraction)
}

/**
 * Sweep-gradient stops that spread [colors] evenly over the arc. A sweep gradient runs from
 * three o'clock, so an arc crossing it is split there. Null with fewer than two colors.
 */
internal fun computeArcGradientStops(
    colors: List<Color>,
    startAngle: Float,
    sweepAngle: Float,
): Array<Pair<Float, Color>>? {
    // Returning null here makes fill fall back to a solid first colour, or to drawing nothing.
    if (colors.size < 2 || sweepAngle <= 0f) return null
    // Normalises the start angle to a fraction of a turn in 0..1, including negative angles: -45
    // becomes 315, then 0.875.
    val start = ((startAngle % 360f) + 360f) % 360f / 360f
    // The span is capped at one full turn, so the stops computed below stay under 2 and can cross
    // 1 at most once.
    val span = min(sweepAngle, 360f) / 360f
    // Stops are evenly spaced. With the default three colours, start 135 and sweep 270, they land
    // at 0.375, 0.75 and 1.125.
    val stops = colors.mapIndexed { i, c -> start + span * i / (colors.lastIndex) to c }
    // Finds the first stop past a full turn, which is index 2 in the example. When none passes,
    // the result is -1.
    val wrap = stops.indexOfFirst { it.first > 1f }
    // Because the start fraction is below 1, index 0 can never wrap. So -1, meaning no crossing,
    // returns the stops unchanged.
    if (wrap <= 0) return stops.toTypedArray()
    val (f0, c0) = stops[wrap - 1]
    val (f1, c1) = stops[wrap]
    // Interpolates the colour at exactly 1.0 between the two neighbours. In the example this is (1
    // - 0.75) / (1.125 - 0.75) = 0.667 of the way from yellow to red.
    val edge = lerp(c0, c1, (1f - f0) / (f1 - f0))
    // Rebuilds the stops in ascending order from 0 to 1: the edge colour at 0, the wrapped stops
    // shifted down (red at 0.125), the unwrapped ones (0.375 and 0.75), then the edge colour again
    // at 1. The two ends therefore meet in the same colour at three o'clock.
    return (listOf(0f to edge) + stops.drop(wrap).map { it.first - 1f to it.second } +
        stops.take(wrap) + (1f to edge)).toTypedArray()
}

/** The gauge's outer radius in px: the style's, else half the smaller side less the label room. */
internal fun resolveGaugeRadius(
    style: GaugeChartStyle,
    availableWidth: Float,
    availableHeight: Float,
    labelSpacePx: Float,
    density: Density,
): Float = if (style.outerRadius != Dp.Unspecified) {
    // An explicit style radius wins even when it overflows the canvas. Otherwise the radius is
    // kept non-negative when the label room exceeds half the smaller side.
    with(density) { style.outerRadius.toPx() }
} else {
    (min(availableWidth, availableHeight) / 2f - labelSpacePx).coerceAtLeast(0f)
}

/**
 * Draws the full sweep in trackColor as a stroke centred on the oval given by arcTopLeft and
 * arcSize, so half of arcWidthPx lies on each side of that oval.
 */
internal fun DrawScope.drawGaugeTrack(
    style: GaugeChartStyle,
    arcTopLeft: Offset,
    arcSize: Size,
    arcWidthPx: Float,
) {
    drawArc(
        color = style.trackColor,
        startAngle = style.startAngle,
        sweepAngle = style.sweepAngle,
        useCenter = false,
        topLeft = arcTopLeft,
        size = arcSize,
        style = Stroke(arcWidthPx),
    )
}

/** Each zone's arc in its gradient, or the style's arc gradient over the whole sweep. */
internal fun DrawScope.drawGaugeArcFill(
    style: GaugeChartStyle,
    zones: List<GaugeZone>,
    globalGradientStops: Array<Pair<Float, Color>>?,
    zoneGradientStops: Map<String, Array<Pair<Float, Color>>>,
    minValue: Float,
    totalRange: Float,
    isRtl: Boolean,
    center: Offset,
    arcTopLeft: Offset,
    arcSize: Size,
    arcWidthPx: Float,
) {
    // Chooses the brush: the sweep gradient when stops exist, else the first colour as a solid.
    // With neither, it returns without drawing. Sweep-gradient stops are absolute angles around
    // the centre, so a sub-arc shows only the part of the gradient lying at its own angles.
    fun fill(stops: Array<Pair<Float, Color>>?, colors: List<Color>, start: Float, sweep: Float) {
        val brush = when {
            stops != null -> Brush.sweepGradient(*stops, center = center)
            colors.isNotEmpty() -> SolidColor(colors[0])
            else -> return
        }
        drawArc(brush, start, sweep, false, arcTopLeft, arcSize, style = Stroke(arcWidthPx))
    }
    // With no zones, or a zero or negative range, one fill covers the whole sweep.
    if (zones.isEmpty() || totalRange <= 0f) {
        fill(globalGradientStops, style.arcGradientColors, style.startAngle, style.sweepAngle)
        return
    }
    for (zone in zones) {
        val startF = ((zone.range.start - minValue) / totalRange).coerceIn(0f, 1f)
        // Zone ends are clamped, so zones reaching outside min..max are cut at the dial's ends.
        // Example: min 0, max 100 and zone 60..100 give 0.6..1.0. In LTR that is start 135 + 162 =
        // 297 with sweep 108; in RTL it is from 0 to 0.4, so start 135 with sweep 108.
        val endF = ((zone.range.endInclusive - minValue) / totalRange).coerceIn(0f, 1f)
        val from = if (isRtl) 1f - endF else startF
        val to = if (isRtl) 1f - startF else endF
        // Skips zones that clamp to nothing, such as a zone lying wholly below min, or one whose
        // start is past its end.
        if (to <= from) continue
        val start = style.startAngle + style.sweepAngle * from
        val sweep = style.sweepAngle * (to - from)
        val stops = zoneGradientStops[zone.id]
        // A zone's own stops or colours take precedence. A zone with one colour and no stops is
        // filled solid. Parts of the sweep that no zone covers get no fill at all.
        if (stops != null || zone.gradientColors.isNotEmpty()) {
            fill(stops, zone.gradientColors, start, sweep)
        } else {
            // A zone without colours uses the global gradient restricted to its angles, so its
            // colours line up with those of the whole arc.
            fill(globalGradientStops, style.arcGradientColors, start, sweep)
        }
    }
}

/** A thinner arc along the middle of the gauge arc, from the start angle to the needle. */
internal fun DrawScope.drawGaugeValueArc(
    style: GaugeChartStyle,
    animatedAngle: Float,
    cx: Float,
    cy: Float,
    radius: Float,
    arcWidthPx: Float,
) {
    // The outer edge sits at radius, so this is the middle of an arcWidthPx-wide band.
    val r = radius - arcWidthPx / 2f
    // The sweep is the signed gap from the start angle to the needle angle. The stroke is a third
    // of the arc width with round caps, so each cap extends half that width beyond its end.
    drawArc(
        color = style.valueArcColor,
        startAngle = style.startAngle,
        sweepAngle = animatedAngle - style.startAngle,
        useCenter = false,
        topLeft = Offset(cx - r, cy - r),
        size = Size(r * 2, r * 2),
        style = Stroke(arcWidthPx / 3f, cap = StrokeCap.Round),
    )
}

/** Ticks run inward from the outer edge; major ticks are longer than minor ones. */
internal fun DrawScope.drawGaugeTicks(
    tickConfig: GaugeTickConfig,
    tickTrig: TickTrigData,
    cx: Float,
    cy: Float,
    radius: Float,
) {
    val width = tickConfig.tickWidth.toPx()
    // Each tick runs from the outer radius inward by its length along the cached direction. Index
    // i of the cos and sin arrays must describe the same angle.
    fun ticks(cosA: FloatArray, sinA: FloatArray, length: Float) {
        for (i in cosA.indices) {
            drawLine(
                color = tickConfig.tickColor,
                start = Offset(cx + radius * cosA[i], cy + radius * sinA[i]),
                end = Offset(cx + (radius - length) * cosA[i], cy + (radius - length) * sinA[i]),
                strokeWidth = width,
            )
        }
    }
    ticks(tickTrig.majorCos, tickTrig.majorSin, tickConfig.majorTickLength.toPx())
    // Minor ticks are drawn after major ones, so a minor tick that coincides with a major one
    // paints over it.
    ticks(tickTrig.minorCos, tickTrig.minorSin, tickConfig.minorTickLength.toPx())
}

/**
 * Each label centred outside the arc at its major tick. In RTL the values run from the far end
 * of the sweep, so label i stands at the mirrored tick.
 */
internal fun DrawScope.drawGaugeTickLabels(
    tickConfig: GaugeTickConfig,
    tickTrig: TickTrigData,
    tickLabelLayouts: List<TextLayoutResult>,
    isRtl: Boolean,
    cx: Float,
    cy: Float,
    radius: Float,
) {
    // The centre of each label, not its edge, sits at radius plus labelPadding, so a wide label
    // can reach back over the ticks.
    val distance = radius + tickConfig.labelPadding.toPx()
    val last = tickTrig.majorCos.lastIndex
    tickLabelLayouts.forEachIndexed { i, layout ->
        val tick = if (isRtl) last - i else i
        // Example: with last = 5, label 0 is drawn at tick 5 in RTL. Labels with no matching tick,
        // from a longer layout list, are skipped.
        if (tick !in 0..last) return@forEachIndexed
        drawText(
            layout,
            topLeft = Offset(
                cx + distance * tickTrig.majorCos[tick] - layout.size.width / 2f,
                cy + distance * tickTrig.majorSin[tick] - layout.size.height / 2f,
            ),
        )
    }
}

/** A tapered needle from the hub to [GaugeNeedleConfig.lengthFraction] of the radius. */
internal fun DrawScope.drawGaugeNeedle(
    needleConfig: GaugeNeedleConfig,
    needlePath: Path,
    angleDegrees: Float,
    cx: Float,
    cy: Float,
    radius: Float,
) {
    // The needle is a triangle: the tip is length along the angle, and the base corners are
    // halfBase along the perpendicular (-sin, cos) on either side of the centre. At angle 0 the
    // tip is (cx + length, cy) and the base corners are (cx, cy ± halfBase).
    val rad = toRadians(angleDegrees)
    val cosA = cos(rad).toFloat()
    val sinA = sin(rad).toFloat()
    val length = radius * needleConfig.lengthFraction
    val halfBase = needleConfig.baseWidth.toPx() / 2f
    // Resetting first leaves the reused Path holding only this frame's triangle.
    needlePath.reset()
    needlePath.moveTo(cx + length * cosA, cy + length * sinA)
    needlePath.lineTo(cx - halfBase * sinA, cy + halfBase * cosA)
    needlePath.lineTo(cx + halfBase * sinA, cy - halfBase * cosA)
    needlePath.close()
    drawPath(needlePath, needleConfig.color)
}

internal fun DrawScope.drawGaugeHub(needleConfig: GaugeNeedleConfig, center: Offset) {
    // A filled circle of hubRadius, drawn at the centre the caller passes.
    drawCircle(needleConfig.hubColor, needleConfig.hubRadius.toPx(), center)
}
