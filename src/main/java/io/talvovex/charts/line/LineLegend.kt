package io.talvovex.charts.line

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.talvovex.charts.LegendOrientation
import io.talvovex.charts.dashIntervalsOf

val LegendLabelTextStyle = TextStyle(color = axisLabelGrey, fontSize = 12.sp)

/**
 * A wrapping list of line swatches and the matching line labels. Each swatch is drawn with the
 * series' color or stroke gradient and its dash pattern.
 *
 * @param orientation how the entries flow — a [Horizontal][LegendOrientation.Horizontal] row that
 * wraps, or a [Vertical][LegendOrientation.Vertical] column.
 * @param entryAlignment how the entries line up across the horizontal axis of the column
 * (a row always centres its entries vertically). Ignored for
 * [Horizontal][LegendOrientation.Horizontal].
 */
@Composable
fun LineLegend(
    dataSet: LineDataSet,
    modifier: Modifier = Modifier,
    orientation: LegendOrientation = LegendOrientation.Horizontal,
    textStyle: TextStyle = LegendLabelTextStyle,
    swatchWidth: Dp = 18.dp,
    spacing: Dp = 12.dp,
    entryAlignment: Alignment.Horizontal = Alignment.Start,
) {
    val density = LocalDensity.current
    // A label style without a colour falls back to the default label grey.
    val labelStyle =
        if (textStyle.color != Color.Unspecified) textStyle
        else textStyle.copy(color = LegendLabelTextStyle.color)

    // A dashed series gets a dashed swatch; a solid one gets no path effect.
    val swatchPathEffects =
        remember(dataSet.series, density, swatchWidth) {
            // Dash and gap are each a fifth of the swatch width, e.g. 18.dp at density 2 is 36px,
            // giving 7.2px dashes and gaps. Only whether the series has a dash pattern matters
            // here; its own intervals are not copied.
            val gapPx = with(density) { swatchWidth.toPx() } / 5f
            val dash = PathEffect.dashPathEffect(floatArrayOf(gapPx, gapPx))
            // One slot per series in the same order, so the swatch loop below can read it by
            // index.
            dataSet.series.map { series ->
                if (dashIntervalsOf(series.dashPattern, density) == null) null else dash
            }
        }
    val entries: @Composable () -> Unit = {
        dataSet.series.forEachIndexed { index, series ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The stroke is as thick as the canvas is tall, so the line fills this 4.dp
                // height.
                Canvas(modifier = Modifier.size(swatchWidth, 4.dp)) {
                    val effect = swatchPathEffects[index]
                    val y = size.height / 2f
                    // A solid swatch is inset at each end by the round cap's radius.
                    val capInset = if (effect == null) minOf(size.width, size.height) / 2f else 0f
                    // A round cap reaches past each end by half the stroke width, which the inset
                    // cancels. Dashed swatches use butt caps so each dash keeps its exact length.
                    val cap = if (effect == null) StrokeCap.Round else StrokeCap.Butt
                    val start = Offset(capInset, y)
                    val end = Offset(size.width - capInset, y)
                    if (series.hasStrokeGradient) {
                        // The gradient runs from the start edge, so its ends swap under
                        // right-to-left layout.
                        val rtl = layoutDirection == LayoutDirection.Rtl
                        drawLine(
                            brush = Brush.horizontalGradient(
                                colors = series.strokeGradientColors,
                                startX = if (rtl) size.width else 0f,
                                endX = if (rtl) 0f else size.width,
                            ),
                            start = start,
                            end = end,
                            strokeWidth = size.height,
                            cap = cap,
                            pathEffect = effect,
                        )
                    } else {
                        drawLine(
                            color = series.color,
                            start = start,
                            end = end,
                            strokeWidth = size.height,
                            cap = cap,
                            pathEffect = effect,
                        )
                    }
                }
                BasicText(
                    text = series.label,
                    modifier = Modifier.padding(start = 6.dp),
                    style = labelStyle,
                )
            }
        }
    }

    // Merged so a screen reader treats the legend as one unit.
    val legendModifier = modifier.semantics(mergeDescendants = true) {}

    when (orientation) {
        // Rows sit half the spacing apart, tighter than entries within a row.
        LegendOrientation.Horizontal -> FlowRow(
            legendModifier,
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalArrangement = Arrangement.spacedBy(spacing / 2),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) { entries() }

        // entryAlignment is used only by this column.
        LegendOrientation.Vertical -> Column(
            modifier = legendModifier,
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalAlignment = entryAlignment,
        ) { entries() }
    }
}

/**
 * Renamed to [LegendOrientation]. Keeps code that still uses the old name compiling.
 */
@Deprecated(
    "Renamed to LegendOrientation, which the bar chart's legend shares.",
    ReplaceWith("LegendOrientation", "io.talvovex.charts.LegendOrientation"),
)
typealias LineLegendOrientation = LegendOrientation
