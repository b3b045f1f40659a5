/*
 * Draws a radial gauge on a Compose Canvas and animates its needle toward the angle that matches
 * the current value. Tick trigonometry, tick label layouts and arc gradient stops are each cached
 * in remember blocks keyed on the inputs they depend on, so a draw pass only reads them. The
 * Canvas then paints the track, the zone or gradient fill, the optional value arc, ticks, labels,
 * needle and hub in that order, so each later layer sits on top of the earlier ones. Optional
 * center content is composed over the Canvas, and semantics expose a description and a progress
 * range.
 */
package io.talvovex.charts.gauge

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.snap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.LayoutDirection
import io.talvovex.charts.rememberEffectiveReduceMotion
import io.talvovex.charts.toRadians
import kotlin.math.cos
import kotlin.math.sin

/**
 * A Canvas-based radial gauge chart supporting semicircles, full circles,
 * arc bands via [GaugeZone], animated needle, tick marks,
 * center content slot, and TalkBack semantics.
 *
 * Sweep geometry is RTL-aware.
 *
 * @param value the current value to display
 * @param modifier Modifier for layout and decoration
 * @param minValue minimum of the gauge range (default 0)
 * @param maxValue maximum of the gauge range (default 100)
 * @param zones optional value ranges drawn along the arc, each with its own gradient
 * @param style visual appearance (start angle, sweep, arc width, colors)
 * @param tickConfig tick mark and label configuration
 * @param needleConfig needle appearance configuration
 * @param animationConfig animation specs for needle sweep and fill
 * @param a11yConfig TalkBack description builder and configuration
 * @param centerContent composable rendered in the center of the gauge
 */
@Composable
public fun GaugeChart(
    value: Float,
    modifier: Modifier = Modifier,
    minValue: Float = 0f,
    maxValue: Float = 100f,
    zones: List<GaugeZone> = emptyList(),
    style: GaugeChartStyle = GaugeChartStyle(),
    tickConfig: GaugeTickConfig = GaugeTickConfig(),
    needleConfig: GaugeNeedleConfig = GaugeNeedleConfig(),
    animationConfig: GaugeAnimationConfig = GaugeAnimationConfig(),
    a11yConfig: GaugeA11yConfig = GaugeA11yConfig(),
    centerContent: @Composable (() -> Unit)? = null,
) {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val reduceMotion = rememberEffectiveReduceMotion()

    // Accessibility: reduce motion disables all gauge animations
    val config = remember(animationConfig, reduceMotion) {
        // Only needleSpec is swapped for snap(), so the needle jumps straight to its target. Every
        // other field of animationConfig is kept as passed.
        if (reduceMotion) {
            animationConfig.copy(
                needleSpec = snap(),
            )
        } else {
            animationConfig
        }
    }
    val layoutDirection = LocalLayoutDirection.current
    val isRtl = layoutDirection == LayoutDirection.Rtl

    // Animate needle angle
    val startAngle = style.startAngle
    val sweepAngle = style.sweepAngle
    // isRtl is one of the keys, so switching layout direction produces a new target and starts a
    // fresh needle animation.
    val targetAngle = remember(value, minValue, maxValue, startAngle, sweepAngle, isRtl) {
        valueToAngle(value, minValue, maxValue, startAngle, sweepAngle, isRtl)
    }
    // The Animatable is remembered without keys, so it starts at the initial startAngle and later
    // changes to startAngle do not reset it. On first composition the needle sweeps from the arc
    // start to its target.
    val needleAnimatable = remember { Animatable(startAngle) }
    // A new targetAngle restarts this effect and cancels any animation in flight. animateTo then
    // continues from wherever the needle currently is.
    LaunchedEffect(targetAngle) {
        needleAnimatable.animateTo(targetAngle, animationSpec = config.needleSpec)
    }

    // Pre-computed tick geometry (sin/cos).
    // Cache all trig results so they never recompute during draw.
    val tickTrig = remember(
        tickConfig.majorTickCount,
        tickConfig.minorTicksPerMajor,
        startAngle,
        sweepAngle,
    ) {
        val majorTicks = tickConfig.majorTickCount
        val minorPerMajor = tickConfig.minorTicksPerMajor
        // There are majorTickCount + 1 angles, so both arc ends get a tick. For example, start
        // 180, sweep 180 and 5 majors give 180, 216, 252, 288, 324 and 360 degrees.
        val majorAnglesRad = DoubleArray(majorTicks + 1) { i ->
            val fraction = i.toFloat() / majorTicks
            toRadians(startAngle + sweepAngle * fraction)
        }
        val minorAnglesList = ArrayList<Double>()
        val majorStep = sweepAngle / majorTicks
        // Minor ticks split each major segment into minorPerMajor + 1 parts and skip the major
        // positions. With a 36 degree major step and 3 minors, the step is 9, which puts minors at
        // +9, +18 and +27 within each of the majorTickCount segments.
        val minorStep = majorStep / (minorPerMajor + 1)
        for (seg in 0 until majorTicks) {
            for (m in 1..minorPerMajor) {
                val angle = startAngle + seg * majorStep + m * minorStep
                minorAnglesList += toRadians(angle)
            }
        }
        // Each major index here lines up with the label at the same index in tickLabelLayouts.
        TickTrigData(
            majorCos = FloatArray(majorTicks + 1) { i -> cos(majorAnglesRad[i]).toFloat() },
            majorSin = FloatArray(majorTicks + 1) { i -> sin(majorAnglesRad[i]).toFloat() },
            minorCos = FloatArray(minorAnglesList.size) { i -> cos(minorAnglesList[i]).toFloat() },
            minorSin = FloatArray(minorAnglesList.size) { i -> sin(minorAnglesList[i]).toFloat() },
        )
    }

    // Pre-measure tick label text layouts
    val tickLabelStyle = remember(tickConfig.labelColor, tickConfig.labelFontSize) {
        TextStyle(
            color = tickConfig.labelColor,
            fontSize = tickConfig.labelFontSize,
            fontWeight = FontWeight.Medium,
        )
    }

    val tickLabelLayouts: List<TextLayoutResult> = remember(
        minValue, maxValue, tickConfig.majorTickCount,
        tickConfig.showLabels, tickConfig.labelFormatter, tickLabelStyle,
    ) {
        if (!tickConfig.showLabels) {
            emptyList()
        } else {
            // The label values are spaced evenly over the range. For example, 0..100 with 5 majors
            // gives labels for 0, 20, 40, 60, 80 and 100.
            val step = (maxValue - minValue) / tickConfig.majorTickCount
            (0..tickConfig.majorTickCount).map { i ->
                val tickValue = minValue + i * step
                // Text is measured only when a key changes. Because labelFormatter is one of the
                // keys, passing a different function instance causes a re-measure.
                textMeasurer.measure(
                    text = tickConfig.labelFormatter(tickValue),
                    style = tickLabelStyle,
                    maxLines = 1,
                )
            }
        }
    }

    // This takes the larger of width and height over all labels, in pixels. Labels sit at varying
    // angles, so the biggest extent in either direction is what needs to be reserved.
    val maxTickLabelDim = remember(tickLabelLayouts) {
        if (tickLabelLayouts.isEmpty()) 0f
        else tickLabelLayouts.maxOf { maxOf(it.size.width, it.size.height) }.toFloat()
    }

    // Pre-compute arc gradient stops (global fallback)
    val arcGradientColors = style.arcGradientColors
    val globalGradientStops = remember(
        arcGradientColors,
        startAngle,
        sweepAngle,
    ) {
        // computeArcGradientStops can return null. That result is passed on as is to
        // drawGaugeArcFill as the global fallback.
        computeArcGradientStops(arcGradientColors, startAngle, sweepAngle)
    }

    // Pre-compute per-zone gradient stops for zone-aware track
    val zoneGradientStops = remember(startAngle, sweepAngle, zones, minValue, maxValue, isRtl) {
        val range = maxValue - minValue
        // A zero or negative range returns no zone stops, which avoids dividing by a non-positive
        // range below.
        if (range <= 0f) return@remember emptyMap<String, Array<Pair<Float, Color>>>()
        // Zones with fewer than two gradient colors are dropped, and so are zones whose stops come
        // back null or empty. The map is keyed by zone.id, so when two zones share an id the later
        // zone wins.
        zones
            .filter { it.gradientColors.size >= 2 }
            .associate { zone ->
                val startFraction = ((zone.range.start - minValue) / range).coerceIn(0f, 1f)
                // Fractions are clamped to 0..1, so a zone that runs past the gauge range is cut
                // off at the arc end. For example, a zone of 80..120 on 0..100 becomes 0.8..1.0.
                val endFraction = ((zone.range.endInclusive - minValue) / range).coerceIn(0f, 1f)
                // Mirror fractions for zone positions in RTL so they align with arc geometry
                val (startF, endF) = if (isRtl) {
                    (1f - endFraction) to (1f - startFraction)
                } else {
                    startFraction to endFraction
                }
                // In RTL, a zone at 0.2..0.5 is mirrored to 0.5..0.8. With start 180 and sweep
                // 180, that gives a zone start of 270 and a zone sweep of 54.
                val zoneStartAngle = startAngle + sweepAngle * startF
                val zoneSweepAngle = sweepAngle * (endF - startF)
                zone.id to (
                    computeArcGradientStops(zone.gradientColors, zoneStartAngle, zoneSweepAngle)
                        ?: emptyArray()
                )
            }
            .filterValues { it.isNotEmpty() }
    }

    // TalkBack description
    val chartDescription = remember(value, minValue, maxValue, zones, a11yConfig) {
        // The description builder receives the unclamped value, while the semantics progress below
        // receives the clamped one.
        a11yConfig.descriptionBuilder(value, minValue, maxValue, zones)
    }

    // Values outside the range are pinned to minValue or maxValue for progressBarRangeInfo.
    val clampedValue = value.coerceIn(minValue, maxValue)

    // Reuse a single Path for needle rendering to avoid GC pressure per frame
    val needlePath = remember { Path() }

    // defaultMinSize only takes effect when the incoming constraints do not already impose a
    // larger minimum.
    Box(
        modifier = modifier.defaultMinSize(
            minWidth = style.minSize,
            minHeight = style.minSize,
        ),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .semantics(mergeDescendants = true) {
                    role = Role.Image
                    contentDescription = chartDescription
                    // Assistive services read the clamped value against minValue..maxValue as the
                    // gauge's progress.
                    progressBarRangeInfo = ProgressBarRangeInfo(
                        current = clampedValue,
                        range = minValue..maxValue,
                    )
                },
        ) {
            val cx = size.width / 2f
            val cy = size.height / 2f
            val center = Offset(cx, cy)

            // The space reserved for labels is labelPadding plus half of the largest label extent.
            // When labels are hidden, no space is reserved.
            val tickLabelPaddingPx = if (tickConfig.showLabels) {
                tickConfig.labelPadding.toPx() + maxTickLabelDim / 2f
            } else 0f

            // The label space is subtracted inside resolveGaugeRadius, so the returned radius
            // leaves room for the labels outside the arc.
            val actualRadius = resolveGaugeRadius(
                style = style,
                availableWidth = size.width,
                availableHeight = size.height,
                labelSpacePx = tickLabelPaddingPx,
                density = density,
            )

            val arcWidthPx = style.arcWidth.toPx()
            // Adjust radius so arcs are drawn inward — arc outer edge = actualRadius
            val arcRadius = actualRadius - arcWidthPx / 2f
            // For example, actualRadius 100 and arcWidth 20 px give arcRadius 90. The stroke then
            // covers radii 80 to 100, which keeps it inside actualRadius.
            val arcSize = Size(arcRadius * 2, arcRadius * 2)
            // This is the top-left corner of a square centered on (cx, cy), which is the bounding
            // box the arc-drawing calls expect.
            val arcTopLeft = Offset(cx - arcRadius, cy - arcRadius)

            // The track is drawn first, so the fill and everything after it paint on top of it.
            drawGaugeTrack(style, arcTopLeft, arcSize, arcWidthPx)

            val totalRange = maxValue - minValue
            drawGaugeArcFill(
                style, zones, globalGradientStops, zoneGradientStops,
                minValue, totalRange, isRtl,
                center, arcTopLeft, arcSize, arcWidthPx,
            )

            // Value arc overlay
            if (style.showValueArc && totalRange > 0f) {
                // The value arc follows needleAnimatable.value, so it grows together with the
                // animated needle rather than jumping to the target. It receives actualRadius, not
                // arcRadius.
                drawGaugeValueArc(
                    style = style,
                    animatedAngle = needleAnimatable.value,
                    cx = cx, cy = cy,
                    radius = actualRadius,
                    arcWidthPx = arcWidthPx,
                )
            }

            // Ticks use the cached trig, so no sin or cos runs during drawing.
            drawGaugeTicks(tickConfig, tickTrig, cx, cy, actualRadius)

            // Labels are drawn only when they are enabled and measurement produced layouts.
            // tickLabelLayouts is empty whenever showLabels was false at measure time.
            if (tickConfig.showLabels && tickLabelLayouts.isNotEmpty()) {
                drawGaugeTickLabels(
                    tickConfig, tickTrig, tickLabelLayouts, isRtl,
                    cx, cy, actualRadius,
                )
            }

            // The needle is drawn after the ticks and labels so it stays visible over them. The
            // hub is drawn last so it covers the needle's base.
            drawGaugeNeedle(
                needleConfig, needlePath,
                needleAnimatable.value, cx, cy, actualRadius,
            )
            drawGaugeHub(needleConfig, center)
        }

        if (centerContent != null) {
            // The center content is composed after the Canvas, so it sits above the drawing. The
            // top padding pushes it down from the Box center by centerContentOffset.
            Box(
                modifier = Modifier.padding(top = style.centerContentOffset),
                contentAlignment = Alignment.Center,
            ) {
                centerContent()
            }
        }
    }
}
