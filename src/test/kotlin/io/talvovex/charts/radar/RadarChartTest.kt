/*
 * Draws a RadarChart with five axes and three series. It checks polygon colours at vertices, tap
 * selection, right-to-left axis order, accessibility, a selected series leaving the data, and the
 * case of too few axes. dataSet and selected are snapshot state; onSeriesSelected appends to
 * reported and writes selected back. vertex computes where a value sits on an axis, so taps and
 * probes land on a chosen series' corner.
 */
package io.talvovex.charts.radar

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertContentDescriptionEquals
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import io.talvovex.charts.RecordingHaptic
import io.talvovex.charts.hasColorAt
import io.talvovex.charts.toRadians
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import kotlin.math.cos
import kotlin.math.sin

private val axes = (0 until 5).map { RadarAxis("a$it", "Axis $it", 100f) }
/**
 * Values repeat across axes by index modulo their count: blue's three values over five axes give
 * 20, 20, 90, 20, 20, and red is 80 on every axis.
 */
private fun series(id: String, color: Color, vararg values: Float) =
    RadarSeries(id, id.uppercase(), axes.indices.associate { axes[it].id to values[it % values.size] }, color)
private val red = series("red", Color.Red, 80f)
private val green = series("green", Color.Green, 50f)
private val blue = series("blue", Color.Blue, 20f, 20f, 90f)

class RadarChartTest {
    @get:Rule
    val rule = createComposeRule()

    private var dataSet by mutableStateOf(RadarDataSet(axes, listOf(red, green, blue)))
    private var selected by mutableStateOf<RadarSeries?>(null)
    private val reported = mutableListOf<RadarSeries?>()
    private val haptic = RecordingHaptic()

    private fun chart(direction: LayoutDirection = LayoutDirection.Ltr) = rule.setContent {
        CompositionLocalProvider(LocalHapticFeedback provides haptic, LocalLayoutDirection provides direction) {
            RadarChart(
                dataSet, Modifier.size(300.dp).testTag("radar"), RadarChartStyle(showLabels = false),
                selectedSeries = selected, onSeriesSelected = { reported += it; selected = it },
            )
        }
    }

    /** The point at [fraction] of the 150dp radius on axis [axis], 72 degrees apart from the top. */
    private fun vertex(axis: Int, fraction: Float, rtl: Boolean = false): Offset {
        // RTL negates the 72-degree step, so the axes run anticlockwise from the top.
        val angle = toRadians(-90f + axis * 72f * if (rtl) -1 else 1)
        val r = 150f * rule.density.density * fraction
        // The centre is (150, 150) dp in pixels, and r scales the fraction by the 150 dp radius.
        return Offset(150f * rule.density.density, 150f * rule.density.density) +
            Offset(r * cos(angle).toFloat(), r * sin(angle).toFloat())
    }

    private fun tap(point: Offset) = rule.onNodeWithTag("radar").performTouchInput { click(point) }

    @Test
    fun drawsEachSeriesPolygonInItsColour() {
        chart()
        val image = rule.onNodeWithTag("radar").captureToImage()
        // Each point is a vertex of its own series: red's 80 and green's 50 on axis 1, and blue's
        // 20 on axis 0.
        for ((point, color) in listOf(vertex(1, 0.8f) to Color.Red, vertex(1, 0.5f) to Color.Green,
            vertex(0, 0.2f) to Color.Blue)) {
            assertTrue(image.hasColorAt(point.x, point.y, color))
        }
    }

    @Test
    fun tapSelectsTogglesAndClears() {
        chart()
        // Green's vertex selects, toggles off and selects again. The corner (2, 2) px lies outside
        // every polygon and clears the selection. Haptics fire only for the two selections.
        tap(vertex(1, 0.5f))
        tap(vertex(1, 0.5f))
        tap(vertex(1, 0.5f))
        tap(Offset(2f, 2f))
        assertEquals(listOf(green, null, green, null), reported)
        assertEquals(2, haptic.count)
    }

    @Test
    fun rtlRunsTheAxesTheOtherWay() {
        // Mirrored, axis 2 takes the place of LTR axis 3. Blue reaches 90 on axis 2, so a tap at
        // 0.9 lands on blue's corner rather than red's 80.
        chart(LayoutDirection.Rtl)
        // In LTR this point is nearest red's vertex on axis 3.
        tap(vertex(2, 0.9f, rtl = true))
        assertEquals(listOf(blue), reported)
    }

    @Test
    fun semanticsDescribeAndActOnTheSelection() {
        chart()
        val node = rule.onNodeWithTag("radar")
        node.assertContentDescriptionEquals("Radar chart over Axis 0, Axis 1, Axis 2, Axis 3, Axis 4. 3 series")
        fun actions() = node.fetchSemanticsNode().config[SemanticsActions.CustomActions]
        // Action labels use the series names, uppercased by series(); Clear selection appears once
        // a series is selected.
        assertEquals(listOf("Select RED", "Select GREEN", "Select BLUE"), actions().map { it.label })
        actions()[2].action()
        rule.waitForIdle()
        // The description lists blue's value on every axis, taken from the modulo cycle.
        assertEquals(
            "BLUE selected: Axis 0 20, Axis 1 20, Axis 2 90, Axis 3 20, Axis 4 20",
            node.fetchSemanticsNode().config[SemanticsProperties.StateDescription],
        )
        actions().single { it.label == "Clear selection" }.action()
        assertEquals(listOf(blue, null), reported)
    }

    @Test
    fun selectedSeriesThatLeavesTheDataIsReportedAsNull() {
        // Set before composition. Removing blue afterwards is reported as null, and its vertex on
        // axis 0 is no longer drawn.
        selected = blue
        chart()
        dataSet = RadarDataSet(axes, listOf(red, green))
        rule.waitForIdle()
        assertEquals(listOf(null), reported)
        val point = vertex(0, 0.2f)
        assertTrue(!rule.onNodeWithTag("radar").captureToImage().hasColorAt(point.x, point.y, Color.Blue))
    }

    @Test
    fun fewerThanThreeAxesDrawAndSelectNothing() {
        // With two axes nothing is drawn: (150, 100) dp, where red's area would cover axis 0,
        // stays free of red, and tapping red's vertex selects nothing.
        dataSet = RadarDataSet(axes.take(2), listOf(red))
        chart()
        val image = rule.onNodeWithTag("radar").captureToImage()
        assertTrue(!image.hasColorAt(150f * rule.density.density, 100f * rule.density.density, Color.Red))
        tap(vertex(0, 0.8f))
        assertEquals(emptyList<RadarSeries?>(), reported)
    }
}
