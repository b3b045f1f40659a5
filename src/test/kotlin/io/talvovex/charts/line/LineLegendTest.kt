/*
 * Checks that LineLegend places labels side by side in a row and one under another in a column. It
 * then probes the vertical legend's swatch pixels: a solid line, a dashed line with its gap, and a
 * gradient that shifts from red to blue. Label bounds come from the unmerged tree, so each text is
 * its own node.
 */
package io.talvovex.charts.line

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.dp
import io.talvovex.charts.DashPattern
import io.talvovex.charts.LegendOrientation
import io.talvovex.charts.hasColorAt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class LineLegendTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * The series have no points; each one differs only in how its swatch should be drawn.
     */
    private val dataSet = LineDataSet(
        listOf(
            LineSeries("Solid", emptyList(), Color.Green),
            LineSeries("Dashed", emptyList(), Color.Green, dashPattern = DashPattern(2.dp, 2.dp)),
            LineSeries("Gradient", emptyList(), strokeGradientColors = listOf(Color.Red, Color.Blue)),
        ),
    )

    private fun label(text: String) = rule.onNodeWithText(text, useUnmergedTree = true).getBoundsInRoot()

    @Test
    fun rowPutsLabelsSideBySide() {
        rule.setContent { LineLegend(dataSet) }
        assertTrue(label("Dashed").left > label("Solid").right)
        assertEquals(label("Solid").top, label("Dashed").top)
    }

    @Test
    fun columnStacksLabelsAndDrawsEachSwatch() {
        rule.setContent {
            LineLegend(dataSet, Modifier.background(Color.White).testTag("legend"), LegendOrientation.Vertical)
        }
        assertTrue(label("Dashed").top > label("Solid").bottom)
        val image = rule.onNodeWithTag("legend").captureToImage()
        val d = rule.density.density
        // An 18dp swatch dashes in fifths: 0..3.6dp drawn, 3.6..7.2dp a gap.
        fun y(row: String) = with(label(row)) { (top + bottom).value / 2f * d }
        fun at(x: Float, row: String, color: Color) = image.hasColorAt(x * d, y(row), color)
        // 5.4 dp falls in the dash pattern's first gap, so only the solid swatch is green there;
        // 1.8 dp lies in the first dash.
        assertTrue(at(5.4f, "Solid", Color.Green))
        assertTrue(at(1.8f, "Dashed", Color.Green))
        assertFalse(at(5.4f, "Dashed", Color.Green))
        // 3 dp and 15 dp sit near the swatch's two ends, where red must dominate first and blue
        // last.
        val start = image.toPixelMap()[(3f * d).toInt(), y("Gradient").toInt()]
        val end = image.toPixelMap()[(15f * d).toInt(), y("Gradient").toInt()]
        assertTrue(start.red > start.blue && end.blue > end.red)
    }
}
