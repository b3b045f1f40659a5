/*
 * Renders a BarChart beside an empty white Spacer, then checks its pixels, touch selection,
 * right-to-left mirroring, accessibility and the pure layout helpers. dataSet and selected are
 * snapshot state, so a test may change them after setContent and the chart recomposes.
 * onBarSelected appends every value to reported and writes it back to selected, so the test
 * controls the selection. Positions in tests are dp inside the 400 x 300 chart, converted by px
 * before they touch pixels or input.
 */
package io.talvovex.charts.bar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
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
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/**
 * Two categories with two series each. Grouped, Q1 A's 100 is the tallest bar; stacked, Q1's 100 +
 * 50 = 150 is the tallest stack.
 */
private val q1a = BarEntry("q1a", "Q1", 100f, "A")
private val q1b = BarEntry("q1b", "Q1", 50f, "B")
private val q2a = BarEntry("q2a", "Q2", 75f, "A")
private val q2b = BarEntry("q2b", "Q2", 25f, "B")

/**
 * A 400 x 300 dp chart without a y axis. Vertical grouped: slots of 125 at 50 and 225, bars
 * 59.5 wide (Q1 A 50..109.5, Q1 B 115.5..175, Q2 A 225..284.5), base at 276, 256 tall.
 */
class BarChartTest {
    @get:Rule
    val rule = createComposeRule()

    // The palette is indexed by series position, so series A draws red and B draws blue.
    private var dataSet by mutableStateOf(
        BarDataSet(listOf(q1a, q1b, q2a, q2b), palette = listOf(listOf(Color.Red), listOf(Color.Blue))),
    )
    // Passed back as selectedEntry, so each tap sees the result of the one before it; the toggle
    // test depends on this.
    private var selected by mutableStateOf<BarEntry?>(null)
    private val reported = mutableListOf<BarEntry?>()
    private val haptic = RecordingHaptic()

    private fun chart(
        orientation: BarOrientation = BarOrientation.Vertical,
        direction: LayoutDirection = LayoutDirection.Ltr,
    ) = rule.setContent {
        // The recording haptic and the layout direction reach the chart through composition locals
        // rather than through parameters.
        CompositionLocalProvider(LocalHapticFeedback provides haptic, LocalLayoutDirection provides direction) {
            // An empty area beside the chart, where nothing of it may show.
            Row(Modifier.background(Color.White).testTag("row")) {
                BarChart(
                    dataSet, Modifier.size(400.dp, 300.dp).background(Color.White).testTag("bars"), orientation,
                    axisConfig = AxisConfig(showYAxis = false),
                    selectedEntry = selected, onBarSelected = { reported += it; selected = it },
                )
                Spacer(Modifier.size(200.dp, 300.dp))
            }
        }
    }

    // Converts a dp position to pixels: at density 2, (80, 200) becomes (160, 400).
    private fun px(x: Float, y: Float) = Offset(x, y) * rule.density.density

    // Captures only the bars node, so points are measured from the chart's top-left corner, not
    // the row's.
    private fun assertColors(vararg points: Pair<Offset, Color>) {
        val image = rule.onNodeWithTag("bars").captureToImage()
        for ((p, color) in points) assertTrue("$color at $p", image.hasColorAt(p.x, p.y, color))
    }

    private fun tap(x: Float, y: Float) = rule.onNodeWithTag("bars").performTouchInput { click(px(x, y)) }

    @Test
    fun verticalGroupedDrawsEachBarInItsSeriesColour() {
        chart()
        // (80, 200) lies in Q1 A's 50..109.5. (145, 200) lies in Q1 B, whose 50 of 100 is 128 tall
        // and so starts at 148; that leaves (145, 100) white. x 200 falls in the gap between Q1
        // B's end at 175 and Q2 at 225.
        assertColors(
            px(80f, 200f) to Color.Red, px(145f, 200f) to Color.Blue,
            px(145f, 100f) to Color.White, px(200f, 200f) to Color.White,
        )
    }

    @Test
    fun horizontalStackedPutsSegmentsEndToEnd() {
        // Q1's stack fills the value axis up to 380, A's segment taking its first two thirds;
        // Q2's (100 of 150) ends near 270, slots centred at 83 and 200.
        dataSet = dataSet.copy(mode = BarGroupMode.Stacked)
        chart(BarOrientation.Horizontal)
        assertColors(
            px(80f, 83f) to Color.Red, px(350f, 83f) to Color.Blue,
            px(80f, 200f) to Color.Red, px(330f, 200f) to Color.White,
        )
    }

    @Test
    fun barsStayInTheirSlotsWhileTheyFirstGrow() {
        // With the clock frozen, advancing 96 ms captures a frame part-way through the bars'
        // entrance animation.
        rule.mainClock.autoAdvance = false
        chart()
        rule.mainClock.advanceTimeBy(96)
        val pixels = rule.onNodeWithTag("row").captureToImage().toPixelMap()
        // The row is 400 + 200 = 600 dp wide, so its last third is exactly the Spacer, and every
        // pixel there must equal the white background.
        val beside = (pixels.width * 2 / 3 until pixels.width).flatMap { x -> (0 until pixels.height).map { pixels[x, it] } }
        assertTrue(beside.all { it == Color.White })
    }

    @Test
    fun tapSelectsTogglesAndClears() {
        chart()
        // Three taps on Q1 B select, deselect and reselect it. Q1 A then switches the selection,
        // and (200, 100), between the slots, clears it. Only the three selections fire haptics.
        tap(145f, 200f)
        tap(145f, 200f)
        tap(145f, 200f)
        tap(80f, 200f)
        tap(200f, 100f)
        assertEquals(listOf(q1b, null, q1b, q1a, null), reported)
        assertEquals(3, haptic.count)
    }

    @Test
    fun dragMovesTheSelection() {
        chart()
        // y 250 is below every bar's top, so the drag crosses Q1 A, Q1 B and Q2 A (225..284.5) in
        // turn. Lifting reports nothing, so the last bar stays selected.
        rule.onNodeWithTag("bars").performTouchInput {
            down(px(80f, 250f))
            moveTo(px(145f, 250f))
            moveTo(px(255f, 250f))
            up()
        }
        assertEquals(listOf(q1a, q1b, q2a), reported)
    }

    @Test
    fun rtlPutsTheFirstBarAtTheRight() {
        chart(direction = LayoutDirection.Rtl)
        // Mirrored, Q1 A spans 290.5..350 and Q2 B spans 50..109.5. Q2 B's value of 25 puts its
        // top at 212, and y 250 falls below that.
        assertColors(px(320f, 200f) to Color.Red, px(80f, 250f) to Color.Blue)
        tap(320f, 200f)
        assertEquals(listOf(q1a), reported)
    }

    @Test
    fun semanticsDescribeAndActOnTheSelection() {
        chart()
        val node = rule.onNodeWithTag("bars")
        node.assertContentDescriptionEquals("Bar chart. Q1 A: 100, Q1 B: 50, Q2 A: 75, Q2 B: 25")
        fun actions() = node.fetchSemanticsNode().config[SemanticsActions.CustomActions]
        // There is one Select action per entry, in data order; Clear selection is absent until
        // something is selected.
        assertEquals(listOf("Select Q1 A", "Select Q1 B", "Select Q2 A", "Select Q2 B"), actions().map { it.label })
        // Index 2 is Q2 A. waitForIdle lets the chart recompose with it before the state
        // description is read.
        actions()[2].action()
        rule.waitForIdle()
        assertEquals("Q2 A selected, 75", node.fetchSemanticsNode().config[SemanticsProperties.StateDescription])
        actions().single { it.label == "Clear selection" }.action()
        assertEquals(listOf(q2a, null), reported)
    }

    @Test
    fun selectedEntryRemovedFromTheDataIsReportedAsNull() {
        // Set before composition, so the chart starts with Q1 B selected and then sees it
        // disappear from the entries.
        selected = q1b
        chart()
        dataSet = dataSet.copy(entries = listOf(q1a, q2a, q2b))
        rule.waitForIdle()
        assertEquals(listOf(null), reported)
        // Once Q1 B has animated out, Q1 A widens over the whole slot.
        assertColors(px(145f, 200f) to Color.Red)
    }

    @Test
    fun layoutRules() {
        val entries = listOf(q1a, q1b, q2a, q1a.copy(id = "again"))
        // A label that comes back after another starts a new category.
        assertArrayEquals(intArrayOf(0, 0, 1, 2), computeBarGroupLayout(entries).categoryOf)
        val layout = computeBarGroupLayout(entries)
        // Stacked, the axis reaches the largest category sum, Q1's 150; grouped, it reaches the
        // largest single value, 100. A lone zero value still gives an axis top of 1.
        assertEquals(150f, axisMaxForLayout(entries, layout, BarGroupMode.Stacked))
        assertEquals(100f, axisMaxForLayout(entries, layout, BarGroupMode.Grouped))
        assertEquals(1f, axisMaxForLayout(listOf(q1a.copy(value = 0f)), computeBarGroupLayout(listOf(q1a)), BarGroupMode.Grouped))
        val set = BarDataSet(entries, palette = listOf(listOf(Color.Red), listOf(Color.Blue), listOf(Color.Green)))
        // Series C is third in the series list, so it takes the third palette entry. An entry's
        // own colors take precedence over the palette.
        assertEquals(listOf(Color.Green), barGradientColors(q2b.copy(series = "C"), set, listOf("A", "B", "C")))
        assertEquals(listOf(Color.Black), barGradientColors(q1a.copy(colors = listOf(Color.Black)), set, listOf("A")))
    }
}
