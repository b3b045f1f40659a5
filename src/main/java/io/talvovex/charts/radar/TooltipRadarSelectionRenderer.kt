/*
 * Draws the selected radar series' highlight: ringed dots on its vertices and a rounded tooltip
 * box anchored above its highest vertex and kept inside the canvas. The tooltip text is measured
 * once per distinct string and stored back into the cache the caller passes, when that map can be
 * written to.
 */
package io.talvovex.charts.radar

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.talvovex.charts.formatChartValue

/**
 * The default selection: a dot on each vertex of the selected series, and above its highest
 * vertex a tooltip with its label and its value on each axis. Layouts are kept in the cache the
 * chart hands over, keyed by their text.
 */
class TooltipRadarSelectionRenderer(
    private val textStyle: TextStyle = TextStyle(color = Color.White, fontSize = 12.sp),
    private val background: Color = Color(0xE6111827),
) : RadarChartSelectionRenderer {
    override fun DrawScope.drawSelection(
        series: RadarSeries,
        axes: List<RadarAxis>,
        vertices: List<Offset>,
        center: Offset,
        chartRadius: Float,
        textMeasurer: TextMeasurer,
        tooltipCache: Map<String, TextLayoutResult>,
        layoutDirection: LayoutDirection,
    ) {
        val dot = 4.dp.toPx()
        for (v in vertices) {
            // A white disc 1.5 dp larger sits under each coloured dot, which sets it off from the
            // polygon stroke.
            drawCircle(Color.White, dot + 1.5.dp.toPx(), v)
            drawCircle(series.color, dot, v)
        }
        val text = series.label + "\n" +
            axes.joinToString("\n") { "${it.label}: ${formatChartValue(series.values[it.id] ?: 0f)}" }
        // A read-only cache map still works, but nothing gets stored, so the text is measured on
        // every draw.
        val layout = tooltipCache[text]
            ?: textMeasurer.measure(text, textStyle).also { (tooltipCache as? MutableMap)?.put(text, it) }
        val pad = 8.dp.toPx()
        val box = Size(layout.size.width + pad * 2, layout.size.height + pad * 2)
        // The smallest y is the highest point on screen. With no vertices, the tooltip anchors at
        // the centre.
        val anchor = vertices.minByOrNull { it.y } ?: center
        // Clamping keeps the box on the canvas. coerceAtLeast(0) keeps the bounds valid when the
        // box is larger than the canvas, pinning it to the left or top edge.
        val left = (anchor.x - box.width / 2f).coerceIn(0f, (size.width - box.width).coerceAtLeast(0f))
        val top = (anchor.y - box.height - dot * 2).coerceIn(0f, (size.height - box.height).coerceAtLeast(0f))
        drawRoundRect(background, Offset(left, top), box, CornerRadius(pad / 2f))
        drawText(layout, topLeft = Offset(left + pad, top + pad))
    }
}
