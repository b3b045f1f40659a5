/*
 * Draws a Compose bar chart and turns touches and accessibility actions into selection callbacks.
 * The entries from dataSet pass through ChartAnimationEngine, which adds bars that are still
 * animating out, and that render list drives the category layout, the axis maximum, text
 * measurement, colors, drawing and hit testing. Live entries alone drive selection, semantics and
 * the animation effects. The Canvas draws in a fixed order: grid, then bars, then the selection
 * chrome. The bar pass writes into a shared SelectedBarBounds that the selection pass reads.
 * processTouch repeats the draw geometry to find the bar under the pointer, and applySelection
 * turns that hit or miss into onBarSelected and haptic calls.
 */
package io.talvovex.charts.bar

import androidx.compose.animation.core.snap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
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
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import io.talvovex.charts.DashStroke
import io.talvovex.charts.rememberEffectiveReduceMotion
import io.talvovex.charts.toDashStroke
import kotlin.jvm.internal.Ref

/**
 * A bar chart with [BarGroupMode.Grouped] or [BarGroupMode.Stacked]
 * multi-series layouts, vertical (default) or horizontal orientation,
 * tap/drag bar selection and right-to-left support via the active
 * `LocalLayoutDirection`.
 *
 * Selection is hoisted: a touch on a bar calls [onBarSelected] with that
 * entry, pressing the already-selected bar calls it with null. Screen
 * readers get one select action per entry, plus a clear action while an
 * entry is selected.
 */
@Composable
fun BarChart(
    dataSet: BarDataSet,
    modifier: Modifier = Modifier,
    orientation: BarOrientation = BarOrientation.Vertical,
    /** Bar geometry, spacing and text styles; see [ChartStyle]. */
    style: ChartStyle = ChartStyle(),
    /** Axis and gridline settings. */
    axisConfig: AxisConfig = AxisConfig(),
    /** Animation specs and delays. */
    animationConfig: AnimationConfig = AnimationConfig(),
    /** Labels and descriptions for accessibility services. */
    a11yConfig: A11yConfig = A11yConfig(),
    /** Draws the selection chrome for [selectedEntry]. */
    selectionRenderer: BarChartSelectionRenderer? = remember {
        // The default renderer is remembered, so one instance survives recomposition.
        // selectionCache is keyed on the renderer, and a renderer that compared unequal on every
        // recomposition would rebuild that cache each time.
        TooltipSelectionRenderer()
    },
    /**
     * Hosted selection state: a tap calls [onBarSelected] with the tapped
     * entry, tapping the already-selected bar passes null. Null means
     * nothing is selected.
     */
    selectedEntry: BarEntry? = null,
    /** Haptic to fire on a fresh selection, null for silence. */
    selectionHaptic: HapticFeedbackType? =
        HapticFeedbackType.LongPress,
    /** Receives the newly selected entry, or null when the selection is cleared. */
    onBarSelected: (BarEntry?) -> Unit = {},
) {
    // One measurer serves every measure call below and is part of each text cache's remember keys.
    val textMeasurer = rememberTextMeasurer()
    val entries = dataSet.entries
    // Drives the bar height, entry and exit animations.
    val animationEngine = remember { ChartAnimationEngine() }
    // Density keys every dp-to-px conversion below, so a density change recomputes those pixel
    // sizes.
    val density = LocalDensity.current
    val dashEffect = axisConfig.dashEffect
    val gridDashPattern =
        axisConfig.gridDashPattern
    // An explicit dashEffect takes precedence over gridDashPattern. The pattern is converted to
    // pixels only when no effect is set.
    val gridDash = remember(dashEffect, gridDashPattern, density) {
        if (dashEffect != null) {
            DashStroke(dashEffect, StrokeCap.Butt)
        } else {
            gridDashPattern.toDashStroke(
                density
            )
        }
    }

    // Runs after every successful composition, not only when entries changes, so the engine's
    // animatables are matched to the current list on each pass.
    SideEffect { animationEngine.syncAnimatables(entries) }

    // Live entries plus the ones still animating out.
    val renderEntries = animationEngine.renderEntries(entries)

    val reduceMotion = rememberEffectiveReduceMotion()
    // With reduce motion on, every animation snaps and every delay is zero.
    val effectiveAnimationConfig = remember(animationConfig, reduceMotion) {
        // Only the listed specs and delays are replaced; every other field of animationConfig is
        // kept by copy.
        if (reduceMotion) {
            animationConfig.copy(
                heightAnimationSpec = snap(),
                centerAnimationSpec = snap(),
                selectionAnimationSpec = snap(),
                staggerDelayMs = 0,
                exitRemovalDelayMs = 0,
            )
        } else {
            animationConfig
        }
    }

    val layoutDirection = LocalLayoutDirection.current
    // RTL mirrors bar placement and swaps which side holds the labels, both in drawing and in hit
    // testing.
    val isRtl = layoutDirection == LayoutDirection.Rtl

    val haptic = LocalHapticFeedback.current
    // Exit animations run in this scope rather than in the entries-keyed effect's scope.
    val exitScope = rememberCoroutineScope()

    // Latest values for the long-lived gesture handler and effects.
    val currentSelectedEntry =
        rememberUpdatedState(selectedEntry)
    // The pointerInput block does not restart when the callback or selection changes. It reads
    // these holders at touch time to see the latest values.
    val currentOnBarSelected =
        rememberUpdatedState(onBarSelected)
    val currentSelectionHaptic =
        rememberUpdatedState(selectionHaptic)

    val barLayout =
        remember(renderEntries) {
            // Recomputed only when the render list changes. processTouch reads its categoryOf by
            // render position to find each category run.
            computeBarGroupLayout(
                renderEntries
            )
        }
    val maxBarValue =
        remember(renderEntries, barLayout, dataSet.mode) {
            // Every bar length or height is its animated value divided by this maximum, scaled to
            // the plot extent.
            axisMaxForLayout(
                renderEntries,
                barLayout,
                dataSet.mode
            )
        }
    val axisLabelTextStyle =
        axisConfig.axisLabelTextStyle
    // The top y-axis label sizes the axis column.
    val maxLabelResult =
        remember(
            textMeasurer,
            maxBarValue,
            axisLabelTextStyle
        ) {
            // toInt truncates, so a maximum of 97.6 is measured as "97". That label's width sizes
            // the y-axis column.
            textMeasurer.measure(
                maxBarValue.toInt()
                    .toString(),
                axisLabelTextStyle
            )
        }
    val yAxisLabelPadding =
        axisConfig.yAxisLabelPadding
    val showYAxis = axisConfig.showYAxis
    val yAxisWidthPx =
        remember(
            showYAxis,
            maxLabelResult,
            yAxisLabelPadding,
            density
        ) {
            // With the axis hidden the width is 0, so the vertical plot starts at the left edge of
            // the canvas.
            if (showYAxis) {
                maxLabelResult.size.width +
                    with(density) { yAxisLabelPadding.toPx() }
            } else 0f
        }
    // Worked example: maxBarValue 90 with yAxisSteps 4 gives step values 22.5 × i, truncated to
    // the labels 0, 22, 45, 67 and 90.
    val yAxisSteps = axisConfig.yAxisSteps
    // Tick labels for the [yAxisSteps] + 1 evenly spaced values, keyed by
    // step index.
    val yAxisTextLayouts =
        remember(
            textMeasurer,
            maxBarValue,
            yAxisSteps,
            axisLabelTextStyle
        ) {
            (0..yAxisSteps).associateWith { i ->
                textMeasurer.measure(
                    (maxBarValue / yAxisSteps * i).toInt()
                        .toString(),
                    axisLabelTextStyle
                )
            }
        }
    // Category labels, measured once per category run and keyed by the
    // id of the run's first entry.
    val labelTextStyle = style.labelTextStyle
    // The map holds one layout per category run rather than one per bar.
    val xLabelLayouts =
        remember(
            textMeasurer,
            renderEntries,
            labelTextStyle
        ) {
            val map = mutableMapOf<String, TextLayoutResult>()
            var prev: BarEntry? = null
            for (entry in renderEntries) {
                // prev is the previous render entry, exiting ones included, so runs are judged in
                // render order.
                if (!joinsCategory(prev, entry)) {
                    map[entry.id] =
                        textMeasurer.measure(entry.xLabel, style.labelTextStyle)
                }
                prev = entry
            }
            map
        }
    // Value label layouts, cleared whenever the entries change.
    val valueTextStyle = style.valueTextStyle
    // Survives recomposition unless the measurer or value style changes. The entries effect also
    // clears it whenever the data changes.
    val valueTextCache =
        remember(textMeasurer, valueTextStyle) {
            mutableMapOf<Int, TextLayoutResult>()
        }
    // An opaque per-renderer store handed to drawBarSelection. It starts empty whenever the
    // measurer or renderer changes.
    val selectionCache =
        remember(textMeasurer, selectionRenderer) {
            mutableMapOf<String, Any>()
        }
    // One Path each for bars and grid, handed to the draw helpers on every frame instead of
    // allocating new ones.
    val barPath =
        remember { Path() }
    val gridPath = remember { Path() }
    val bottomLabelSpace =
        style.bottomLabelSpace
    val bottomSpacePx =
        remember(bottomLabelSpace, density) {
            // Space under vertical bars for category labels. Horizontal mode uses it as the bottom
            // margin under the plot.
            with(density) { bottomLabelSpace.toPx() }
        }
    val topValueSpace =
        style.topValueSpace
    val topSpacePx =
        remember(topValueSpace, density) {
            // Room above vertical bars for value labels. Horizontal mode reserves it at the outer
            // end of the bars instead.
            with(density) { topValueSpace.toPx() }
        }
    val barCornerRadius = style.barCornerRadius
    val cornerRadiusPx =
        remember(barCornerRadius, density) {
            // Corner radius in pixels for the draw helpers.
            with(density) { barCornerRadius.toPx() }
        }
    // Extra touch margin around bar edges. At density 2.0 it is 24 px.
    val hitSlopPx =
        remember(density) { with(density) { 12.dp.toPx() } }

    val centeredValueTextStyle =
        remember(valueTextStyle) { style.valueTextStyle.copy(textAlign = TextAlign.Center) }

    // Per-entry color stops and gradient colors, computed once per render
    // snapshot instead of on every draw pass.
    val colorStopArrays =
        remember(
            renderEntries
        ) { renderEntries.associate { it.id to barColorStops(it) } }
    // Recomputed when the render list or the data set changes, since the color order depends on
    // both.
    val barGradients =
        remember(
            renderEntries,
            dataSet
        ) {
            // Worked example: the live order is [B] and an exiting entry still carries A, so the
            // render order is [A, B] and the combined order is [B, A]. B keeps the first palette
            // slot.
            val liveSeriesOrder = seriesOrder(dataSet.entries)
            // Series that only exiting entries still carry go after the
            // live series, so live series keep their palette slots.
            val order = liveSeriesOrder + seriesOrder(renderEntries)
                .filterNot { it in liveSeriesOrder }
            // Gradients are keyed by entry id, so an exiting bar keeps its colors until it is
            // removed.
            renderEntries.associate {
                it.id to barGradientColors(
                    it,
                    dataSet,
                    order
                )
            }
        }
    // Shared by the bar and selection draw passes.
    val bounds =
        remember { SelectedBarBounds() }
    // Only live entries can be selected; exiting bars are skipped by the hit test.
    val selectableIds =
        remember(entries) { entries.mapTo(HashSet()) { it.id } }
    // These holders let the long-lived pointer handler see new data without restarting on every
    // data change.
    val currentRenderEntries = rememberUpdatedState(renderEntries)
    val currentBarLayout = rememberUpdatedState(barLayout)
    val currentMaxBarValue = rememberUpdatedState(maxBarValue)
    val currentSelectableIds = rememberUpdatedState(selectableIds)
    // Stacked mode shares one slot per category and piles the segments; grouped mode splits the
    // slot among the bars.
    val isStacked = dataSet.mode == BarGroupMode.Stacked
    val isHorizontal =
        orientation == BarOrientation.Horizontal
    // Room reserved beside horizontal bars for the widest category label,
    // plus a gap.
    val horizontalCatLabelSpacePx =
        remember(xLabelLayouts, isHorizontal, density) {
            // Worked example: the widest label is 80 px at density 2, giving 80 + 32 = 112 px.
            // With no labels the space is just the 16 dp gap. Vertical mode uses 0.
            if (!isHorizontal) 0f
            else (xLabelLayouts.values.maxOfOrNull { it.size.width }
                ?: 0) +
                with(density) { 16.dp.toPx() }
        }
    val horizontalTopPadPx =
        remember(isHorizontal, density) {
            // Space above the first horizontal category slot; it is 0 in vertical mode.
            if (!isHorizontal) 0f
            else with(density) { 8.dp.toPx() }
        }
    val chartDescription =
        remember(dataSet, a11yConfig) {
            // Rebuilt only when the data set or the accessibility config changes.
            buildBarChartDescription(
                dataSet,
                a11yConfig
            )
        }
    val chartStateDescription = remember(a11yConfig, selectedEntry) {
        // Recomputed when the selection changes, so the polite live region below can announce the
        // new state.
        a11yConfig.selectedStateDescription(selectedEntry)
    }

    // Drops a selection whose entry is gone, then restarts the entry and
    // exit animations for the new entries.
    LaunchedEffect(entries) {
        // Reads the selection through the updated-state holder because selectedEntry is not a key
        // here. Only ids are compared, so an entry whose content changed but kept its id stays
        // selected.
        currentSelectedEntry.value?.let { selected ->
            if (entries.none { it.id == selected.id }) {
                currentOnBarSelected.value(null)
            }
        }
        // Clearing here keeps value layouts measured for the old data from being reused.
        valueTextCache.clear()
        // Entry animations run in this effect's scope, so the next entries change cancels them.
        // Exit animations use exitScope instead.
        animationEngine.launchEntryAnimations(
            entries,
            effectiveAnimationConfig,
            this
        )
        animationEngine.launchExitAnimations(effectiveAnimationConfig, exitScope)
    }

    // Updates the selection animation state.
    LaunchedEffect(entries, selectedEntry) {
        // Restarts on selection changes and on data changes, cancelling any selection animation
        // still running.
        animationEngine.updateSelectionState(
            selectedEntry,
            style,
            effectiveAnimationConfig,
            this
        )
    }

    Canvas(
        modifier = modifier
            .semantics(mergeDescendants = true) {
                // Polite lets accessibility services announce state changes, such as a new
                // selection, without interrupting speech.
                liveRegion = LiveRegionMode.Polite
                role = Role.Image
                contentDescription = chartDescription
                stateDescription = chartStateDescription
                // Rebuilt on each recomposition, so the actions always list the current live
                // entries. Each action returns true to report that it was handled.
                customActions = buildList {
                    entries.forEach { entry ->
                        add(
                            CustomAccessibilityAction(a11yConfig.selectActionLabel(entry)) {
                                onBarSelected(entry)
                                true
                            }
                        )
                    }
                    // The clear action exists only while something is selected, matching the
                    // tap-to-deselect gesture.
                    if (selectedEntry != null) {
                        add(
                            CustomAccessibilityAction(a11yConfig.clearSelectionLabel) {
                                onBarSelected(null)
                                true
                            }
                        )
                    }
                }
            }
            .pointerInput(
                yAxisWidthPx,
                topSpacePx,
                bottomSpacePx,
                style.barSpacingFactor,
                style.groupSpacingFactor,
                isStacked,
                isRtl,
                orientation,
                horizontalCatLabelSpacePx,
                hitSlopPx,
            ) {
                // Created once per pointerInput block and reset at each new gesture's first down,
                // so a cleared id holds only for the rest of the gesture that cleared it. The keys
                // cover every plain value processTouch reads.
                // horizontalTopPadPx depends only on orientation and density, which restart the
                // block through orientation and hitSlopPx. Data that changes without a restart is
                // read through the State holders.
                val clearedId = Ref.ObjectRef<String?>()
                // A local helper that passes this block's captured layout values, plus the shared
                // clearedId, to processTouch.
                fun touch(touchPos: Offset, isInitialDown: Boolean) =
                    processTouch(
                        pointerScope = this@pointerInput,
                        isHorizontal = isHorizontal,
                        isRtl = isRtl,
                        topSpacePx = topSpacePx,
                        horizontalCatLabelSpacePx = horizontalCatLabelSpacePx,
                        bottomSpacePx = bottomSpacePx,
                        horizontalTopPadPx = horizontalTopPadPx,
                        animationEngine = animationEngine,
                        style = style,
                        yAxisWidthPx = yAxisWidthPx,
                        currentRenderEntries = currentRenderEntries,
                        currentBarLayout = currentBarLayout,
                        currentMaxBarValue = currentMaxBarValue,
                        currentSelectableIds = currentSelectableIds,
                        isStacked = isStacked,
                        hitSlopPx = hitSlopPx,
                        clearedId = clearedId,
                        currentSelectedEntry = currentSelectedEntry,
                        currentOnBarSelected = currentOnBarSelected,
                        currentSelectionHaptic = currentSelectionHaptic,
                        haptic = haptic,
                        touchPos = touchPos,
                        isInitialDown = isInitialDown,
                    )
                // Handles one gesture at a time: the first down, then the moves of that same
                // pointer until it lifts.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // A new gesture forgets any bar cleared by an earlier one, so a fresh press on
                    // it selects it again.
                    clearedId.element = null
                    // Only this call passes true, so only a press can deselect the bar that is
                    // already selected.
                    touch(down.position, true)
                    while (true) {
                        // Only the pointer that started the gesture is followed. If the event has
                        // no change for it, the gesture ends.
                        val change = awaitPointerEvent().changes
                            .firstOrNull { it.id == down.id } ?: break
                        // Each move re-runs the hit test without the initial-down flag, so
                        // dragging moves the selection from bar to bar.
                        if (!change.pressed) break
                        touch(change.position, false)
                    }
                }
            }
    ) {
        // With no live entries, nothing is drawn, including exiting bars and the grid.
        if (entries.isEmpty()) return@Canvas

        if (isHorizontal) {
            // Horizontal bars grow along x; category slots are laid out
            // downwards from the top padding.
            val chartLeft =
                if (isRtl) topSpacePx else horizontalCatLabelSpacePx
            val chartRight =
                if (isRtl) size.width - horizontalCatLabelSpacePx else size.width - topSpacePx
            val chartBottom = size.height - bottomSpacePx
            val hChartWidth = chartRight - chartLeft
            // The slot count comes from the engine over the render list, so exiting bars still
            // count toward the slot divisions.
            val slotCount = animationEngine.categorySlotCount(renderEntries, barLayout)
            val hChartHeight = chartBottom - horizontalTopPadPx
            // Slots divide the plot height in horizontal mode, the mirror of the vertical branch
            // dividing the width.
            val slotThickness =
                barThickness(
                    hChartHeight,
                    slotCount,
                    style.barSpacingFactor
                )
            val slotGap =
                barGap(
                    hChartHeight,
                    slotCount,
                    style.barSpacingFactor
                )

            // The grid is drawn first so the bars and the selection paint over it.
            drawHorizontalGrid(
                scope = this,
                axisConfig = axisConfig,
                gridDash = gridDash,
                gridPath = gridPath,
                yAxisTextLayouts = yAxisTextLayouts,
                chartLeft = chartLeft,
                chartRight = chartRight,
                chartBottom = chartBottom,
                hChartWidth = hChartWidth,
                horizontalTopPadPx = horizontalTopPadPx,
                isRtl = isRtl,
            )

            // This pass fills bounds, which drawBarSelection reads next, so it must run before the
            // selection pass.
            drawHorizontalBars(
                scope = this,
                dataSet = dataSet,
                renderEntries = renderEntries,
                style = style,
                animationEngine = animationEngine,
                colorStopArrays = colorStopArrays,
                barGradients = barGradients,
                xLabelLayouts = xLabelLayouts,
                valueTextCache = valueTextCache,
                textMeasurer = textMeasurer,
                centeredValueTextStyle = centeredValueTextStyle,
                barPath = barPath,
                selectedEntry = selectedEntry,
                maxBarValue = maxBarValue,
                barThickness = slotThickness,
                barGap = slotGap,
                chartLeft = chartLeft,
                chartRight = chartRight,
                hChartWidth = hChartWidth,
                horizontalTopPadPx = horizontalTopPadPx,
                cornerRadiusPx = cornerRadiusPx,
                isRtl = isRtl,
                barLayout = barLayout,
                groupMode = dataSet.mode,
                selectedBarBounds = bounds,
            )

            if (selectedEntry != null) {
                // The selection pass runs last, so the selection chrome draws over every bar.
                drawBarSelection(
                    scope = this,
                    selectedEntry = selectedEntry,
                    orientation = orientation,
                    selectionRenderer = selectionRenderer,
                    animationEngine = animationEngine,
                    textMeasurer = textMeasurer,
                    selectionCache = selectionCache,
                    selectedBarBounds = bounds,
                )
            }
            // Ends the frame here, so the vertical branch below runs only for vertical
            // orientation.
            return@Canvas
        }

        // Worked example: a 400 × 300 canvas with yAxis 40, top 24 and bottom 32 gives chartWidth
        // 360 and chartHeight 244.
        val chartWidth = size.width - yAxisWidthPx
        val chartHeight =
            size.height - bottomSpacePx - topSpacePx
        // Slots divide the width after the y-axis column. processTouch repeats these exact calls.
        val slotCount = animationEngine.categorySlotCount(renderEntries, barLayout)
        val slotWidth =
            barThickness(
                chartWidth,
                slotCount,
                style.barSpacingFactor
            )
        val barSpacing =
            barGap(
                chartWidth,
                slotCount,
                style.barSpacingFactor
            )

        // The grid is drawn first so the bars and the selection paint over it.
        drawVerticalGrid(
            scope = this,
            axisConfig = axisConfig,
            gridDash = gridDash,
            gridPath = gridPath,
            yAxisTextLayouts = yAxisTextLayouts,
            yAxisWidthPx = yAxisWidthPx,
            topSpacePx = topSpacePx,
            bottomSpacePx = bottomSpacePx,
            chartHeight = chartHeight,
            isRtl = isRtl,
        )

        // This pass fills bounds before drawBarSelection reads them.
        drawVerticalBars(
            scope = this,
            dataSet = dataSet,
            renderEntries = renderEntries,
            style = style,
            animationEngine = animationEngine,
            colorStopArrays = colorStopArrays,
            barGradients = barGradients,
            xLabelLayouts = xLabelLayouts,
            valueTextCache = valueTextCache,
            textMeasurer = textMeasurer,
            centeredValueTextStyle = centeredValueTextStyle,
            barPath = barPath,
            selectedEntry = selectedEntry,
            maxBarValue = maxBarValue,
            barWidth = slotWidth,
            barGap = barSpacing,
            yAxisWidthPx = yAxisWidthPx,
            bottomSpacePx = bottomSpacePx,
            chartHeight = chartHeight,
            cornerRadiusPx = cornerRadiusPx,
            isRtl = isRtl,
            barLayout = barLayout,
            groupMode = dataSet.mode,
            selectedBarBounds = bounds,
        )

        if (selectedEntry != null) {
            // The selection pass runs last, so its chrome draws over every bar.
            drawBarSelection(
                scope = this,
                selectedEntry = selectedEntry,
                orientation = orientation,
                selectionRenderer = selectionRenderer,
                animationEngine = animationEngine,
                textMeasurer = textMeasurer,
                selectionCache = selectionCache,
                selectedBarBounds = bounds,
            )
        }
    }
}

/** Applies a resolved hit (or miss) to the selection callbacks. */
private fun applySelection(
    clearedId: Ref.ObjectRef<String?>,
    currentSelectedEntry: State<BarEntry?>,
    currentOnBarSelected: State<(BarEntry?) -> Unit>,
    currentSelectionHaptic: State<HapticFeedbackType?>,
    haptic: HapticFeedback,
    foundEntry: BarEntry?,
    isInitialDown: Boolean,
) {
    // A miss clears only when something is selected, so dragging across empty space fires null
    // once, not on every move.
    if (foundEntry == null) {
        if (currentSelectedEntry.value != null) {
            currentOnBarSelected.value(null)
        }
    } else {
        val foundId = foundEntry.id
        var clearedAlreadyHandled = false
        // A bar deselected on pointer-down stays ignored until the pointer
        // reaches a different bar, so the same gesture can't reselect it.
        if (foundId == clearedId.element) {
            clearedAlreadyHandled = true
        } else {
            clearedId.element = null
        }
        if (!clearedAlreadyHandled) {
            // Pressing the already-selected bar clears the selection.
            if (isInitialDown && currentSelectedEntry.value?.id == foundId) {
                clearedId.element = foundId
                currentOnBarSelected.value(null)
            } else if (currentSelectedEntry.value?.id != foundId) {
                // Only a fresh selection fires the haptic.
                currentSelectionHaptic.value?.let(
                    haptic::performHapticFeedback
                )
                currentOnBarSelected.value(foundEntry)
            }
        }
    }
}

/**
 * Hit-tests [touchPos] against the bars, using the same geometry the
 * Canvas draws them with, and applies the result via [applySelection].
 */
private fun processTouch(
    pointerScope: PointerInputScope,
    isHorizontal: Boolean,
    isRtl: Boolean,
    topSpacePx: Float,
    horizontalCatLabelSpacePx: Float,
    bottomSpacePx: Float,
    horizontalTopPadPx: Float,
    animationEngine: ChartAnimationEngine,
    style: ChartStyle,
    yAxisWidthPx: Float,
    currentRenderEntries: State<List<BarEntry>>,
    currentBarLayout: State<BarGroupLayout>,
    currentMaxBarValue: State<Float>,
    currentSelectableIds: State<Set<String>>,
    isStacked: Boolean,
    hitSlopPx: Float,
    clearedId: Ref.ObjectRef<String?>,
    currentSelectedEntry: State<BarEntry?>,
    currentOnBarSelected: State<(BarEntry?) -> Unit>,
    currentSelectionHaptic: State<HapticFeedbackType?>,
    haptic: HapticFeedback,
    touchPos: Offset,
    isInitialDown: Boolean,
) {
    // The pointer scope's size is the Canvas size in pixels, which the draw pass gets as size.
    val canvasWidth = pointerScope.size.width.toFloat()
    val canvasHeight = pointerScope.size.height.toFloat()
    // Reads every State at touch time, so hits use the latest render list, layout and maximum.
    val entries = currentRenderEntries.value
    val barLayout = currentBarLayout.value
    val maxBarValue = currentMaxBarValue.value
    val selectableIds = currentSelectableIds.value
    if (isHorizontal) {
        // Must match the horizontal draw geometry so a touch is judged
        // against the bar drawn at that spot.
        val hChartLeft =
            if (isRtl) topSpacePx else horizontalCatLabelSpacePx
        val hChartRight =
            if (isRtl) canvasWidth - horizontalCatLabelSpacePx else canvasWidth - topSpacePx
        val hChartBottom = canvasHeight - bottomSpacePx
        val hChartWidth = hChartRight - hChartLeft
        val hChartHeight = hChartBottom - horizontalTopPadPx
        val slotCount =
            animationEngine.categorySlotCount(entries, barLayout)
        val slotThickness =
            barThickness(
                hChartHeight,
                slotCount,
                style.barSpacingFactor
            )
        val slotGap =
            barGap(
                hChartHeight,
                slotCount,
                style.barSpacingFactor
            )

        // The position along the slot axis, in slot units. Each category advances it by its
        // largest occupancy.
        var slotPosition = 0f

        var position = 0

        while (position < entries.size) {
            // categoryOf is indexed by render position. The inner loop consumes the run of
            // consecutive entries sharing this category.
            val categoryIndex = barLayout.categoryOf[position]

            val groupStart = position

            var subBarCount = 0f
            var widestSubBar = 0f

            while (position < entries.size && barLayout.categoryOf[position] == categoryIndex) {
                val occupancy =
                    animationEngine.slotOccupancy(entries[position].id)
                if (occupancy > widestSubBar) widestSubBar = occupancy
                // Worked example: occupancies 1, 1 and 0.5 give subBarCount 2.5 and widestSubBar
                // 1, so this category advances slotPosition by 1.
                subBarCount += occupancy
                position++
            }

            val groupEnd = position

            // Stacked segments fill the whole slot. Grouped bars share it by their total
            // occupancy, so a shrinking bar frees room gradually.
            val subBarThickness =
                if (isStacked) {
                    slotThickness
                } else {
                    groupedBarThickness(
                        slotThickness,
                        subBarCount,
                        style.groupSpacingFactor
                    )
                }
            val subBarGap =
                if (isStacked) {
                    0f
                } else {
                    groupedBarGap(
                        slotThickness,
                        subBarCount,
                        style.groupSpacingFactor
                    )
                }
            // Uses slotPosition before it is advanced, so each category starts where the previous
            // ones end.
            val topY =
                barSlotOffset(
                    slotPosition,
                    horizontalTopPadPx,
                    slotThickness,
                    slotGap
                )
            slotPosition += widestSubBar
            var subBarPositionEnd = 0f

            var stackedPrefixHeight = 0f

            for (pos in groupStart until groupEnd) {
                val entry = entries[pos]
                // A grouped bar is offset by the summed occupancy of the bars before it in the
                // run, read before this entry's own occupancy is added.
                val subBarTopY =
                    if (isStacked) {
                        topY
                    } else {
                        topY +
                            groupedBarOffset(
                                subBarPositionEnd,
                                subBarThickness,
                                subBarGap
                            )
                    }
                subBarPositionEnd +=
                    animationEngine.slotOccupancy(entry.id)
                val animatedValue =
                    animationEngine.heightAnimatables[entry.id]?.value ?: 0f
                val currentBarWidth =
                    (animatedValue /
                            maxBarValue) * hChartWidth
                val stackBaseWidth =
                    if (isStacked) stackedPrefixHeight else 0f
                // The prefix grows before the selectable check, so exiting segments still push
                // later segments outward.
                if (isStacked) stackedPrefixHeight += currentBarWidth
                // Exiting entries keep their geometry but are never hit.
                if (entry.id !in selectableIds) continue
                val startX =
                    if (isRtl) hChartRight - stackBaseWidth - currentBarWidth else hChartLeft + stackBaseWidth
                // Slop extends only the outer ends of a stacked run along x,
                // and only the outer sides of a grouped run along y.
                val opensRun = !isStacked || pos == groupStart
                val closesRun = !isStacked || pos == groupEnd - 1
                // Horizontal grouped bars sit side by side along y. Each keeps both x-side
                // margins, but only the first gets the top margin and only the last gets the
                // bottom margin.
                val topHitSlopPx =
                    if (!isStacked && pos != groupStart) 0f else hitSlopPx
                val bottomHitSlopPx =
                    if (!isStacked && pos != groupEnd - 1) 0f else hitSlopPx
                val leftHitSlopPx =
                    if (if (isRtl) closesRun else opensRun) {
                        hitSlopPx
                    } else 0f
                val rightHitSlopPx =
                    if (if (isRtl) opensRun else closesRun) {
                        hitSlopPx
                    } else 0f
                val hitTop =
                    subBarTopY - topHitSlopPx
                val hitBottom =
                    subBarTopY + subBarThickness + bottomHitSlopPx
                val hitLeft = startX - leftHitSlopPx
                val hitRight =
                    startX + currentBarWidth + rightHitSlopPx
                // The bounds are inclusive. The first match in render order wins, so where margins
                // overlap, the earlier entry takes the touch.
                if (touchPos.y >= hitTop && touchPos.y <= hitBottom &&
                    touchPos.x
                    >= hitLeft &&
                    touchPos.x <= hitRight
                ) {
                    applySelection(
                        clearedId,
                        currentSelectedEntry,
                        currentOnBarSelected,
                        currentSelectionHaptic,
                        haptic,
                        entry,
                        isInitialDown
                    )
                    return
                }
            }
        }
        // No bar matched, so the touch counts as a miss.
        applySelection(
            clearedId,
            currentSelectedEntry,
            currentOnBarSelected,
            currentSelectionHaptic,
            haptic,
            null,
            isInitialDown
        )
        return
    }

    // The vertical geometry copies the vertical draw branch, with widths after the y-axis column
    // and heights between the top and bottom spaces.
    val chartWidth = canvasWidth - yAxisWidthPx

    val chartHeight =
        canvasHeight - bottomSpacePx - topSpacePx

    val slotCount = animationEngine.categorySlotCount(entries, barLayout)

    val slotWidth =
        barThickness(chartWidth, slotCount, style.barSpacingFactor)

    val barSpacing =
        barGap(chartWidth, slotCount, style.barSpacingFactor)

    var slotPosition = 0f

    var position = 0

    while (position < entries.size) {
        // categoryOf is indexed by render position. The inner loop consumes the run of consecutive
        // entries sharing this category.
        val categoryIndex = barLayout.categoryOf[position]

        val groupStart = position

        var subBarCount = 0f
        var widestSubBar = 0f

        while (position < entries.size && barLayout.categoryOf[position] == categoryIndex) {
            val occupancy =
                animationEngine.slotOccupancy(entries[position].id)
            if (occupancy > widestSubBar) widestSubBar = occupancy
            subBarCount += occupancy
            position++
        }

        val groupEnd = position

        // Stacked segments fill the whole slot. Grouped bars share it by their total occupancy.
        val subBarWidth =
            if (isStacked) {
                slotWidth
            } else {
                groupedBarThickness(
                    slotWidth,
                    subBarCount,
                    style.groupSpacingFactor
                )
            }
        val subBarGap =
            if (isStacked) {
                0f
            } else {
                groupedBarGap(
                    slotWidth,
                    subBarCount,
                    style.groupSpacingFactor
                )
            }
        // Positions are worked out left to right first; each bar is passed through mirrorForRtl
        // with the canvas and bar widths just before testing.
        val ltrSlotStartX =
            barSlotOffset(
                slotPosition,
                yAxisWidthPx,
                slotWidth,
                barSpacing
            )
        slotPosition += widestSubBar
        var subBarPositionEnd = 0f

        var stackedPrefixHeight = 0f

        for (pos in groupStart until groupEnd) {
            val entry = entries[pos]
            // A grouped bar is offset by the summed occupancy of the bars before it in the run.
            val ltrStartX =
                if (isStacked) {
                    ltrSlotStartX
                } else {
                    ltrSlotStartX +
                        groupedBarOffset(
                            subBarPositionEnd,
                            subBarWidth,
                            subBarGap
                        )
                }
            subBarPositionEnd +=
                animationEngine.slotOccupancy(entry.id)
            val currentAnimatedValue =
                animationEngine.heightAnimatables[entry.id]?.value ?: 0f
            val currentBarHeight =
                (currentAnimatedValue /
                        maxBarValue) * chartHeight
            val stackBaseHeight =
                if (isStacked) stackedPrefixHeight else 0f
            // The prefix grows before the selectable check, so exiting segments still lift the
            // segments above them.
            if (isStacked) stackedPrefixHeight += currentBarHeight
            // Exiting entries keep their geometry but are never hit.
            if (entry.id !in selectableIds) continue
            val startX =
                mirrorForRtl(ltrStartX, canvasWidth, subBarWidth, isRtl)
            val endX = startX + subBarWidth

            // Worked example: canvasHeight 300, bottom 32 and a stack base of 40 give endY 228. A
            // 61 px segment then has topY 167.
            val endY = canvasHeight - bottomSpacePx - stackBaseHeight

            val topY = endY - currentBarHeight

            // Slop extends only the outer sides of a grouped run along x,
            // and only the outer ends of a stacked run along y.
            val opensGroup = isStacked || pos == groupStart
            val closesGroup = isStacked || pos == groupEnd - 1
            val leftHitSlopPx =
                if (if (isRtl) closesGroup else opensGroup) {
                    hitSlopPx
                } else 0f
            val rightHitSlopPx =
                if (if (isRtl) opensGroup else closesGroup) {
                    hitSlopPx
                } else 0f
            // A grouped bar keeps its top and base margins. In a stack, only the top segment gets
            // the top margin and only the bottom segment gets the base margin.
            val topHitSlopPx =
                if (isStacked && pos != groupEnd - 1) 0f else hitSlopPx
            val baseHitSlopPx =
                if (isStacked && pos != groupStart) 0f else hitSlopPx
            val hitLeft = startX - leftHitSlopPx

            val hitRight = endX + rightHitSlopPx

            val hitTop = topY - topHitSlopPx

            val hitBottom = endY + baseHitSlopPx
            // The bounds are inclusive, and the first matching entry in render order wins.
            if (touchPos.x >= hitLeft && touchPos.x <= hitRight &&
                touchPos.y >= hitTop &&
                touchPos.y <= hitBottom
            ) {
                applySelection(
                    clearedId,
                    currentSelectedEntry,
                    currentOnBarSelected,
                    currentSelectionHaptic,
                    haptic,
                    entry,
                    isInitialDown
                )
                return
            }
        }
    }
    // No bar matched, so the touch counts as a miss.
    applySelection(
        clearedId,
        currentSelectedEntry,
        currentOnBarSelected,
        currentSelectionHaptic,
        haptic,
        null,
        isInitialDown
    )
}
