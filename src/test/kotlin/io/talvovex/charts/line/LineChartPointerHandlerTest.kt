/*
 * Attaches a LineChartPointerHandler directly as the pointerInput of a 400-pixel box. It checks
 * which x index the handler reports as a finger presses, drags and lifts, counting haptics, in
 * LTR, in RTL and with y labels taking room. reported collects each index and the null sent on
 * lift. The pure helpers nearestAxisIndex and ReferenceLine.spokenLabel are checked directly.
 */
package io.talvovex.charts.line

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import io.talvovex.charts.RecordingHaptic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test

class LineChartPointerHandlerTest {
    @get:Rule
    val rule = createComposeRule()

    private val reported = mutableListOf<Int?>()
    private val haptic = RecordingHaptic()

    /** Five x values 0..4 over a 400px box, with no insets but the optional y labels. */
    private fun install(
        enabled: Boolean = true,
        rtl: Boolean = false,
        yLabelWidth: Float = 0f,
        xs: FloatArray = floatArrayOf(0f, 1f, 2f, 3f, 4f),
    ) {
        // Density(1f) lets the handler read dp values as pixels, which matches the box's pixel
        // coordinates.
        val handler = LineChartPointerHandler(
            LineCrosshairConfig(enabled), PlotInsets(), mutableStateOf(xs),
            mutableStateOf(Density(1f)), LineChartStyle(labelGap = 0.dp), mutableStateOf(rtl),
            mutableStateOf(yLabelWidth > 0f), mutableStateOf(yLabelWidth), mutableStateOf(0f),
            mutableStateOf(0f), mutableStateOf(0f), mutableStateOf(4f), mutableStateOf(false),
            mutableStateOf(HapticFeedbackType.TextHandleMove), haptic, mutableStateOf({ i -> reported += i }),
        )
        rule.setContent {
            // Sizing with the rule's density makes the box exactly 400 pixels at any density.
            Box(Modifier.size(with(rule.density) { 400.toDp() }).testTag("plot").pointerInput(Unit, handler))
        }
    }

    /**
     * Presses at the first x, moves through the rest, then lifts, all at y 50.
     */
    private fun drag(vararg xs: Float) = rule.onNodeWithTag("plot").performTouchInput {
        down(Offset(xs[0], 50f))
        xs.drop(1).forEach { moveTo(Offset(it, 50f)) }
        up()
    }

    @Test
    fun pressAndDragReportTheNearestIndexThenNullOnLift() {
        install()
        // The values sit 100 px apart, so 110 is nearest 1, and both 290 and 310 are nearest 3.
        // The repeated 3 is reported again but fires no haptic, which gives a count of two.
        drag(110f, 290f, 310f)
        assertEquals(listOf(1, 3, 3, null), reported)
        assertEquals(2, haptic.count)
    }

    @Test
    fun disabledCrosshairReportsNothing() {
        install(enabled = false)
        drag(110f, 290f)
        assertEquals(emptyList<Int?>(), reported)
    }

    @Test
    fun noXValuesReportNothingAndWaitForTheNextPress() {
        // With no x values, both presses report nothing. The second press shows the handler still
        // accepts a new gesture after an empty one.
        install(xs = floatArrayOf())
        drag(110f)
        drag(290f)
        assertEquals(emptyList<Int?>(), reported)
    }

    @Test
    fun rtlPutsTheFirstValueAtTheRight() {
        install(rtl = true)
        // Mirrored, x = 0 sits at the right edge, so 390 is nearest index 0.
        drag(390f)
        assertEquals(listOf(0, null), reported)
    }

    @Test
    fun plotStartsAfterTheYLabels() {
        // Labels take 200px, so x = 1 is drawn at 250.
        install(yLabelWidth = 200f)
        // Spacing shrinks to 50 px over the 200..400 plot, so 240 is 10 from x = 1 and 40 from x =
        // 0.
        drag(240f)
        assertEquals(listOf(1, null), reported)
    }

    @Test
    fun pinnedRangeSkipsValuesOutsideIt() {
        val xs = floatArrayOf(-2f, 1f, 5f)
        // Unrestricted, -2 is nearest the position -150. With the last flag set, -2 and 5 fall
        // outside 0..4, which leaves 1, and a lone 9 outside the range yields -1.
        assertEquals(0, nearestAxisIndex(xs, -150f, 0f, 4f, 0f, 400f, false, false))
        assertEquals(1, nearestAxisIndex(xs, -150f, 0f, 4f, 0f, 400f, false, true))
        assertEquals(-1, nearestAxisIndex(floatArrayOf(9f), 0f, 0f, 4f, 0f, 400f, false, true))
    }

    @Test
    fun spokenLabelPrefersANonBlankDescription() {
        // A blank description falls back to the label; an empty label with that blank description
        // gives null.
        val line = ReferenceLine(1f, ReferenceLineAxis.Y, label = "Target", contentDescription = " ")
        assertEquals("Target", line.spokenLabel)
        assertEquals("Goal", line.copy(contentDescription = "Goal").spokenLabel)
        assertNull(line.copy(label = "").spokenLabel)
    }
}
