/*
 * Runs handlePieTap inside awaitEachGesture on a 200 dp box with fixed slice angle bounds, so hit
 * testing is checked without drawing a pie. style, rtl and selected are mutable state the test
 * changes between taps. The selection callback records each value and writes it back. tap places a
 * click by angle and distance from the centre, and resolveEntryColor is checked directly.
 */
package io.talvovex.charts.pie

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import io.talvovex.charts.RecordingHaptic
import io.talvovex.charts.toRadians
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import kotlin.math.cos
import kotlin.math.sin

class PieChartTapHandlerTest {
    @get:Rule
    val rule = createComposeRule()

    private val a = PieEntry("a", "A", 1f)
    private val b = PieEntry("b", "B", 1f)
    private val c = PieEntry("c", "C", 1f)
    private val style = mutableStateOf(PieChartStyle())
    private val rtl = mutableStateOf(false)
    private val selected = mutableStateOf<PieEntry?>(null)
    private val reported = mutableListOf<PieEntry?>()
    private val haptic = RecordingHaptic()

    private fun pie() = rule.setContent {
        val density = mutableStateOf(rule.density)
        // Three slices with two-degree gaps at 120..122 and 240..242; 358..360 is left uncovered.
        val bounds = mutableStateOf(listOf(a to 0f..120f, b to 122f..240f, c to 242f..358f))
        val onSelected = mutableStateOf<(PieEntry?) -> Unit>({ reported += it; selected.value = it })
        Box(
            Modifier.size(200.dp).testTag("pie").pointerInput(Unit) {
                awaitEachGesture {
                    handlePieTap(
                        style, rtl, density, selected, onSelected, bounds,
                        mutableStateOf(HapticFeedbackType.LongPress), haptic,
                    )
                }
            },
        )
    }

    /** Taps at [dp] from the centre, [angle] degrees clockwise from three o'clock. */
    private fun tap(angle: Float, dp: Float) = rule.onNodeWithTag("pie").performTouchInput {
        // density here comes from the touch input scope and turns dp into pixels.
        val r = dp * density
        click(center + Offset(r * cos(toRadians(angle)).toFloat(), r * sin(toRadians(angle)).toFloat()))
    }

    @Test
    fun tapSelectsTheSliceUnderItAndTogglesIt() {
        pie()
        // 60 degrees past the -90 start is inside A's 0..120; the ring spans 27..60dp.
        tap(-30f, 45f)
        // The second tap hits the selected slice and clears it; only the first tap fires a haptic.
        tap(-30f, 45f)
        assertEquals(listOf(a, null), reported)
        assertEquals(1, haptic.count)
    }

    @Test
    fun holeOutsideAndGapsClear() {
        pie()
        // 10 dp is inside the hole and 90 dp is outside the ring, so with nothing selected nothing
        // is reported.
        tap(0f, 10f)
        tap(0f, 90f)
        assertEquals(emptyList<PieEntry?>(), reported)
        // With B selected, a tap in the hole, a tap outside, and a tap at 31 degrees (121 past the
        // start, in the gap between A and B) each clear it with null.
        for ((angle, distance) in listOf(0f to 10f, 0f to 90f, 31f to 45f)) {
            selected.value = b
            tap(angle, distance)
        }
        assertEquals(listOf(null, null, null), reported)
    }

    @Test
    fun rtlMirrorsAndStartAngleShiftsTheHit() {
        pie()
        // Mirrored, 60 degrees past the start counts the other way to 300, inside C. selected is
        // then reset directly, which reports nothing.
        rtl.value = true
        tap(-30f, 45f)
        rtl.value = false
        selected.value = null
        // With a start angle of 0, -30 becomes 330, inside C, and 60 falls inside A.
        style.value = PieChartStyle(startAngle = 0f)
        tap(-30f, 45f)
        tap(60f, 45f)
        assertEquals(listOf(c, c, a), reported.filterNotNull())
    }

    @Test
    fun entryColorComesFromItsBrush() {
        // A solid brush gives its colour and a linear brush its first stop; an empty sweep or no
        // brush gives null.
        assertEquals(Color.Red, resolveEntryColor(a.copy(brush = Color.Red.toSliceBrush())))
        assertEquals(Color.Blue, resolveEntryColor(a.copy(brush = SliceBrush.Linear(listOf(Color.Blue, Color.Red)))))
        assertNull(resolveEntryColor(a.copy(brush = SliceBrush.Sweep(emptyList()))))
        assertNull(resolveEntryColor(a))
    }
}
