package io.talvovex.charts.radar

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.talvovex.charts.formatChartValue

/**
 * Angles are in degrees; the default startAngle of -90 puts the first axis at twelve o'clock.
 * [outerRadius] left unspecified fills the smaller side less the room for the labels.
 */
@Immutable
data class RadarChartStyle(
    val startAngle: Float = -90f,
    val gridLevels: Int = 4,
    val gridColor: Color = Color(0xFFE5E7EB),
    val axisColor: Color = Color(0xFFD1D5DB),
    val gridStrokeWidth: Dp = 1.dp,
    val seriesStrokeWidth: Dp = 2.dp,
    val fillAlpha: Float = 0.25f,
    val unselectedAlpha: Float = 0.3f,
    val labelColor: Color = Color(0xFF6B7280),
    val labelFontSize: TextUnit = 12.sp,
    val showLabels: Boolean = true,
    val labelPadding: Dp = 8.dp,
    val outerRadius: Dp = Dp.Unspecified,
    val minSize: Dp = 200.dp,
)

/**
 * Entry grows each vertex from 0, series after series and axis after axis; an update moves it
 * from where it is. [selectionSpec] fades the series that are not selected.
 */
@Immutable
data class RadarAnimationConfig(
    val entrySpec: AnimationSpec<Float> = tween(600),
    val updateSpec: AnimationSpec<Float> = spring(),
    val selectionSpec: AnimationSpec<Float> = tween(200),
    val staggerDelayMs: Long = 80L,
    val updateStaggerDelayMs: Long = 40L,
    val axisStaggerDelayMs: Long = 20L,
)

/** The spoken texts of the chart; override them to localise. */
@Immutable
data class RadarA11yConfig(
    val chartDescriptionBuilder: (RadarDataSet) -> String = { dataSet ->
        "Radar chart over ${dataSet.axes.joinToString { it.label }}"
    },
    val seriesCountDescriptionBuilder: (Int) -> String = { count -> "$count series" },
    val selectedStateDescription: (RadarSeries?, List<RadarAxis>) -> String = { series, axes ->
        if (series == null) "No series selected"
        else "${series.label} selected: " +
            axes.joinToString { "${it.label} ${formatChartValue(series.values[it.id] ?: 0f)}" }
    },
    val selectActionLabel: (RadarSeries) -> String = { "Select ${it.label}" },
    val clearSelectionLabel: String = "Clear selection",
)
