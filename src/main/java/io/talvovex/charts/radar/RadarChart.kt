package io.talvovex.charts.radar

import androidx.compose.animation.core.snap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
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
 * Radar (spider) chart composable.
 *
 * Renders one or more [RadarSeries] on a polar grid with labelled axes.
 * For custom selection visuals, pass a custom [selectionRenderer] instance.
 *
 * Use [selectedSeries] and [onSeriesSelected] for single-selection state owned by the caller;
 * [onSeriesSelected] emits the selected series, or `null` on deselect.
 *
 * Surfaces a live-region [Modifier.semantics] with [contentDescription] and
 * [stateDescription]; pair with [RadarA11yConfig] to localise labels.
 * CustomAccessibilityActions expose selection and deselection of each series.
 * When reduced motion is in effect, every animation snaps and all stagger delays
 * drop to 0 ms; the structural geometry is unchanged.
 */
@Composable
fun RadarChart(
    dataSet: RadarDataSet,
    modifier: Modifier = Modifier,
    style: RadarChartStyle = RadarChartStyle(),
    animationConfig: RadarAnimationConfig = RadarAnimationConfig(),
    a11yConfig: RadarA11yConfig = RadarA11yConfig(),
    selectionRenderer: RadarChartSelectionRenderer = remember { TooltipRadarSelectionRenderer() },
    selectedSeries: RadarSeries? = null,
    selectionHaptic: HapticFeedbackType = HapticFeedbackType.LongPress,
    onSeriesSelected: (RadarSeries?) -> Unit = {}
) {
    val textMeasurer = rememberTextMeasurer()
    val axes = dataSet.axes
    val series = dataSet.series
    val axisCount = axes.size
    val animationEngine = remember { RadarChartAnimationEngine() }
    val renderSeries = animationEngine.renderSeries(series)
    val density = LocalDensity.current
    val reduceMotion = rememberEffectiveReduceMotion()
    // Only the timing fields are overridden; all other animation settings pass through unchanged.
    val effectiveAnimationConfig = remember(animationConfig, reduceMotion) {
        if (reduceMotion) {
            animationConfig.copy(
                entrySpec = snap(),
                updateSpec = snap(),
                selectionSpec = snap(),
                staggerDelayMs = 0,
                updateStaggerDelayMs = 0,
                axisStaggerDelayMs = 0,
            )
        } else {
            animationConfig
        }
    }
    val layoutDirection = LocalLayoutDirection.current
    val isRtl = layoutDirection == LayoutDirection.Rtl
    val haptic = LocalHapticFeedback.current

    // Values read by the long-lived pointerInput coroutine. rememberUpdatedState
    // lets the coroutine stay alive (single subscription) while always seeing the
    // latest values.
    val styleState = rememberUpdatedState(style)
    val axesState = rememberUpdatedState(axes)
    val seriesState = rememberUpdatedState(series)
    val selectedSeriesState = rememberUpdatedState(selectedSeries)
    val onSeriesSelectedState = rememberUpdatedState(onSeriesSelected)
    val selectionHapticState = rememberUpdatedState(selectionHaptic)
    val densityState = rememberUpdatedState(density)
    // Cached per axis count, start angle and direction so the draw pass and gestures skip trig
    // each frame. With fewer than 3 axes the arrays are empty, and the Canvas exits before
    // indexing them. Example: 5 axes, startAngle -90, LTR gives 72° steps at -90, -18, 54, 126,
    // 198; RTL gives -90, -162, -234 and so on.
    val trigCache = remember(axisCount, style.startAngle, isRtl) {
        if (axisCount < 3) {
            AxisTrigCache(FloatArray(0), FloatArray(0))
        } else {
            val angleStep = 360f / axisCount
            // RTL mirrors the direction in which axes are laid out.
            val dir = if (isRtl) -1f else 1f
            AxisTrigCache(
                FloatArray(axisCount) { cos(toRadians(style.startAngle + it * angleStep * dir)).toFloat() },
                FloatArray(axisCount) { sin(toRadians(style.startAngle + it * angleStep * dir)).toFloat() }
            )
        }
    }
    val trigCacheState = rememberUpdatedState(trigCache)

    // Flat row-major table of animatable keys: index = seriesIndex * axisCount + axisIndex.
    // Example: with 4 axes, index 5 is series 1, axis 1. It is empty when there are fewer than 3
    // axes or no render series.
    val keyMatrix = remember(axes, renderSeries) {
        if (axisCount < 3 || renderSeries.isEmpty()) emptyArray<String>()
        else Array(renderSeries.size * axisCount) { i ->
            "${renderSeries[i / axisCount].id}::${axes[i % axisCount].id}"
        }
    }

    val labelTextStyle = remember(style.labelColor, style.labelFontSize) {
        TextStyle(color = style.labelColor, fontSize = style.labelFontSize, fontWeight = FontWeight.Medium)
    }
    val axisLabelLayouts = remember(axes, labelTextStyle, style.showLabels) {
        if (!style.showLabels) emptyMap<String, TextLayoutResult>()
        else axes.associate { it.id to textMeasurer.measure(it.label, labelTextStyle, maxLines = 1) }
    }

    // Largest measured axis-label extent, used to reserve room for labels around the chart.
    val maxLabelDim = remember(axisLabelLayouts) {
        // The larger of width and height is used so the reserved room fits a label at any axis
        // angle. Example: a 60×16 px label gives 60.
        if (axisLabelLayouts.isEmpty()) 0f else axisLabelLayouts.values.maxOf { maxOf(it.size.width, it.size.height) }.toFloat()
    }
    // updatedState so the gesture coroutine always sees the latest value
    // without re-launching the pointerInput coroutine when style/labels change.
    val maxLabelDimState = rememberUpdatedState(maxLabelDim)

    val chartStateDescription = remember(selectedSeries, axes, a11yConfig) {
        a11yConfig.selectedStateDescription(selectedSeries, axes)
    }
    val chartDescription = remember(dataSet, a11yConfig) {
        buildString {
            append(a11yConfig.chartDescriptionBuilder(dataSet))
            append(". ")
            append(a11yConfig.seriesCountDescriptionBuilder(series.size))
        }
    }

    // Runs after every successful composition so the engine's animatables track the current axes
    // and series.
    SideEffect {
        animationEngine.syncAnimatables(axes, series)
    }

    // selectionCache is cleared on every dataset change so cached selection layouts
    // from a previous dataset are not reused.
    val selectionCache = remember(textMeasurer, selectionRenderer) { mutableMapOf<String, TextLayoutResult>() }
    LaunchedEffect(axes, series) {
        selectionCache.clear()
        // The effect is keyed only on axes and series, so the current selection is read through
        // the state holders. A selected series whose id is gone from the new data is cleared by
        // reporting null to the caller.
        if (selectedSeriesState.value != null && series.none { it.id == selectedSeriesState.value?.id }) {
            onSeriesSelectedState.value(null)
        }
        // Both launches run in this effect's scope, so a later change to axes or series cancels
        // them before the next set starts.
        animationEngine.launchEntryAnimations(axes, series, effectiveAnimationConfig, this)
        animationEngine.launchExitAnimations(axes, effectiveAnimationConfig, this)
    }
    // Relaunched on every selection change. The previous selection animation is cancelled with the
    // old effect scope.
    LaunchedEffect(axes, series, selectedSeries) {
        animationEngine.launchSelectionAnimations(series, selectedSeries, style, effectiveAnimationConfig, this)
    }

    // Reusable paths, allocated once per composition.
    val polygonPath = remember { Path() }
    // Reused by every draw pass so drawing allocates no new paths per frame.
    val fillPath = remember { Path() }

    Canvas(
        modifier = modifier
            .defaultMinSize(style.minSize, style.minSize)
            .semantics(mergeDescendants = true) {
                // Polite liveRegion lets TalkBack announce select/clear events without
                // interrupting other speech. role = Image signals to a11y that the
                // canvas itself is the graphical surface; contentDescription is the
                // chart-level summary; stateDescription is the live selection status.
                liveRegion = LiveRegionMode.Polite
                role = Role.Image
                contentDescription = chartDescription
                stateDescription = chartStateDescription
                customActions = buildList {
                    series.forEach { s ->
                        add(CustomAccessibilityAction(a11yConfig.selectActionLabel(s)) {
                            // Returning true reports that the action was handled.
                            onSeriesSelected(s); true
                        })
                    }
                    if (selectedSeries != null) {
                        add(CustomAccessibilityAction(a11yConfig.clearSelectionLabel) {
                            onSeriesSelected(null); true
                        })
                    }
                }
            }
            // Single long-lived pointerInput subscription. The gesture handling reads
            // state via rememberUpdatedState so this gets installed once per chart
            // instance instead of being torn down on every selection change.
            .pointerInput(Unit) {
                // State holders are read at the start of each gesture, so one gesture uses one
                // consistent snapshot of style, data and selection.
                handleRadarTap(
                    styleState = styleState,
                    axesState = axesState,
                    seriesState = seriesState,
                    densityState = densityState,
                    trigCacheState = trigCacheState,
                    maxLabelDimState = maxLabelDimState,
                    animationEngine = animationEngine,
                    selectedSeriesState = selectedSeriesState,
                    onSeriesSelectedState = onSeriesSelectedState,
                    selectionHapticState = selectionHapticState,
                    haptic = haptic,
                )
            }
    ) {
        // With fewer than 3 axes or no series nothing is drawn, but the canvas still occupies its
        // minimum size.
        if (axisCount < 3 || series.isEmpty()) return@Canvas

        val center = Offset(size.width / 2f, size.height / 2f)
        val cx = center.x
        val cy = center.y
        val cosA = trigCache.cosA
        val sinA = trigCache.sinA
        // Guards against indexing past the cached trig arrays if they are shorter than the current
        // axis count.
        if (cosA.size < axisCount) return@Canvas
        // Reserve room for axis labels around the chart.
        val labelHalfSpan = if (style.showLabels) {
            // Example: 8 px padding and a 40 px widest label reserve 28 px beyond the radius on
            // each side.
            style.labelPadding.toPx() + maxLabelDim / 2f
        } else 0f
        val radius = resolveRadarRadius(style, size.width, size.height, labelHalfSpan, density)

        drawRadarGrid(
            scope = this,
            style = style,
            gridPath = polygonPath,
            cosA = cosA,
            sinA = sinA,
            axisCount = axisCount,
            center = center,
            radius = radius,
        )
        drawRadarAxes(
            scope = this,
            style = style,
            cosA = cosA,
            sinA = sinA,
            axisCount = axisCount,
            center = center,
            radius = radius,
        )
        drawRadarSeries(
            scope = this,
            axes = axes,
            renderSeries = renderSeries,
            style = style,
            animationEngine = animationEngine,
            keyMatrix = keyMatrix,
            fillPath = fillPath,
            cosA = cosA,
            sinA = sinA,
            axisCount = axisCount,
            center = center,
            radius = radius,
        )
        if (style.showLabels) {
            drawRadarLabels(
                scope = this,
                axes = axes,
                style = style,
                axisLabelLayouts = axisLabelLayouts,
                cosA = cosA,
                sinA = sinA,
                axisCount = axisCount,
                center = center,
                radius = radius,
            )
        }

        if (selectedSeries != null) {
            // Matched by id rather than instance, so a new object with the same id keeps the
            // selection. When no id matches, no selection is drawn.
            val selectedIndex = renderSeries.indexOfFirst { it.id == selectedSeries.id }
            if (selectedIndex >= 0) {
                // Reconstruct the selected series' vertex coordinates for the renderer.
                val selectedVertices = List(axisCount) { axisIndex ->
                    val norm = normalizedVertex(
                        engine = animationEngine,
                        keyMatrix = keyMatrix,
                        seriesIndex = selectedIndex,
                        axisIndex = axisIndex,
                        axisCount = axisCount,
                        axes = axes,
                    )
                    // Canvas y grows downward, so an axis at -90° points up. Example: radius 100,
                    // norm 0.5 on that axis gives (cx, cy - 50).
                    Offset(
                        x = cx + radius * norm * cosA[axisIndex],
                        y = cy + radius * norm * sinA[axisIndex],
                    )
                }
                with(selectionRenderer) {
                    drawSelection(
                        series = selectedSeries,
                        axes = axes,
                        vertices = selectedVertices,
                        center = center,
                        chartRadius = radius,
                        textMeasurer = textMeasurer,
                        tooltipCache = selectionCache,
                        layoutDirection = layoutDirection,
                    )
                }
            }
        }
    }
}
