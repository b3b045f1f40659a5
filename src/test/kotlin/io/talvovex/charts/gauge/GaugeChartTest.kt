/*
 * Checks GaugeChart's accessibility text, its content slot and its clamping of an out-of-range
 * value. Pixel probes on circles around the centre check the colours of the zones and the needle.
 * A second class builds the rule with a zero motion duration scale and checks that the needle
 * appears at its target without animating. onArc turns an angle and a distance into the pixel each
 * probe reads.
 */
package io.talvovex.charts.gauge

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.dp
import io.talvovex.charts.hasColorAt
import io.talvovex.charts.toRadians
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import kotlin.math.cos
import kotlin.math.sin

/**
 * Each zone's gradient repeats a single colour, so its arc is a solid colour the probes can match.
 */
private val zones = listOf(
    GaugeZone("low", 0f..50f, "Low", listOf(Color.Green, Color.Green)),
    GaugeZone("high", 50f..100f, "High", listOf(Color.Red, Color.Red)),
)
/**
 * One major tick, with no minor ticks or labels, keeps marks away from the probed points.
 */
private val plainTicks = GaugeTickConfig(majorTickCount = 1, minorTicksPerMajor = 0, showLabels = false)
private val needle = GaugeNeedleConfig(color = Color.Magenta, hubColor = Color.Magenta)
/**
 * With the value arc off, only the zone colours draw on the track.
 */
private val plainStyle = GaugeChartStyle(showValueArc = false, arcWidth = 20.dp)

class GaugeChartTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun describesValueAndZoneAndClampsProgress() {
        rule.setContent {
            Column {
                GaugeChart(value = 75f, zones = zones) { BasicText("75 rpm") }
                // 150 exceeds the range. The custom description "over" gives a node to look up,
                // and its progress is expected to be clamped to 100.
                GaugeChart(value = 150f, a11yConfig = GaugeA11yConfig { _, _, _, _ -> "over" })
            }
        }
        rule.onNodeWithContentDescription("Gauge at 75 percent. Value: 75 of 100. Zone: High.")
            .assertExists()
        rule.onNodeWithText("75 rpm").assertExists()
        val info = rule.onNodeWithContentDescription("over").fetchSemanticsNode()
            .config[SemanticsProperties.ProgressBarRangeInfo]
        assertEquals(100f, info.current)
    }

    @Test
    fun drawsZonesAndNeedleInTheirColours() {
        rule.setContent {
            GaugeChart(
                value = 25f, zones = zones, style = plainStyle, tickConfig = plainTicks,
                needleConfig = needle, modifier = Modifier.size(200.dp).testTag("gauge"),
            )
        }
        val image = rule.onNodeWithTag("gauge").captureToImage()
        // The image is square, so half its width is both the centre's x and y. 20 * width / 400 is
        // 10 dp in pixels because the gauge is 200 dp wide.
        val r = image.width / 2f
        // Low spans 135..270 degrees and High 270..405; the arc's middle is 10dp inside the edge.
        assertTrue(image.onArc(r, r - 20f * image.width / 400f, 160f, Color.Green))
        assertTrue(image.onArc(r, r - 20f * image.width / 400f, 380f, Color.Red))
        // 25 of 100 puts the needle at 135 + 67.5 degrees.
        assertTrue(image.onArc(r, r * 0.4f, 202.5f, Color.Magenta))
        // 300 degrees is far from the needle's 202.5, so magenta must not appear there.
        assertTrue(!image.onArc(r, r * 0.4f, 300f, Color.Magenta))
    }
}

@OptIn(ExperimentalTestApi::class)
class GaugeReduceMotionTest {
    /**
     * A scale factor of 0, passed to the rule, makes animations finish at once.
     */
    private val noMotion = object : MotionDurationScale { override val scaleFactor = 0f }

    @get:Rule
    val rule = createComposeRule(noMotion)

    @Test
    fun reduceMotionPutsTheNeedleAtItsTargetAtOnce() {
        rule.mainClock.autoAdvance = false
        rule.setContent {
            GaugeChart(
                value = 90f, style = plainStyle, tickConfig = plainTicks,
                needleConfig = needle, modifier = Modifier.size(200.dp).testTag("g"),
            )
        }
        // The needle gets only two frames with the clock held still. With a 270-degree sweep, 90
        // of 100 lands 243 degrees past the 135 start.
        rule.mainClock.advanceTimeByFrame()
        rule.mainClock.advanceTimeByFrame()
        val image = rule.onNodeWithTag("g").captureToImage()
        val r = image.width / 2f
        assertTrue(image.onArc(r, r * 0.4f, 135f + 243f, Color.Magenta))
    }
}

/** Whether the pixel at [distance] from the centre, at [angle] degrees, is [color]. */
private fun androidx.compose.ui.graphics.ImageBitmap.onArc(
    center: Float,
    distance: Float,
    angle: Float,
    color: Color,
): Boolean {
    // Screen y grows downward, so increasing angles run clockwise from three o'clock.
    val rad = toRadians(angle)
    return hasColorAt(center + distance * cos(rad).toFloat(), center + distance * sin(rad).toFloat(), color)
}
