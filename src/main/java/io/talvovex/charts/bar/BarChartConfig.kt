package io.talvovex.charts.bar

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.talvovex.charts.DashPattern
import io.talvovex.charts.formatChartValue

/**
 * [barSpacingFactor] is the gap between category slots as a fraction of a slot, and
 * [groupSpacingFactor] the gap between grouped bars as a fraction of a bar. While a bar is
 * selected, the others fade to [unselectedAlpha].
 */
@Immutable
data class ChartStyle(
    val barSpacingFactor: Float = 0.4f,
    val groupSpacingFactor: Float = 0.1f,
    val labelTextStyle: TextStyle = TextStyle(color = Color(0xFF6B7280), fontSize = 12.sp),
    val valueTextStyle: TextStyle = TextStyle(color = Color(0xFF374151), fontSize = 11.sp),
    val bottomLabelSpace: Dp = 24.dp,
    val topValueSpace: Dp = 20.dp,
    val barCornerRadius: Dp = 4.dp,
    val unselectedAlpha: Float = 0.4f,
)

/** An explicit [dashEffect] wins over [gridDashPattern]; with neither, gridlines are solid. */
@Immutable
data class AxisConfig(
    val showYAxis: Boolean = true,
    val yAxisSteps: Int = 4,
    val yAxisLabelPadding: Dp = 8.dp,
    val axisLabelTextStyle: TextStyle = TextStyle(color = Color(0xFF6B7280), fontSize = 11.sp),
    val gridColor: Color = Color(0xFFE5E7EB),
    val gridStrokeWidth: Dp = 1.dp,
    val gridDashPattern: DashPattern? = DashPattern(4.dp, 4.dp),
    val dashEffect: PathEffect? = null,
)

/**
 * Bars grow with [heightAnimationSpec], [staggerDelayMs] apart, and widen into their slot with
 * [centerAnimationSpec]; a removed bar leaves the layout [exitRemovalDelayMs] after it shrank.
 */
@Immutable
data class AnimationConfig(
    val heightAnimationSpec: AnimationSpec<Float> = tween(500),
    val centerAnimationSpec: AnimationSpec<Float> = tween(300),
    val selectionAnimationSpec: AnimationSpec<Float> = tween(200),
    val staggerDelayMs: Long = 40L,
    val exitRemovalDelayMs: Long = 100L,
)

/** The spoken texts of the chart; override them to localise. */
@Immutable
data class A11yConfig(
    val chartDescription: String = "Bar chart",
    val entryDescription: (BarEntry) -> String = { "${barEntryName(it)}: ${formatChartValue(it.value)}" },
    val selectActionLabel: (BarEntry) -> String = { "Select ${barEntryName(it)}" },
    val clearSelectionLabel: String = "Clear selection",
    val selectedStateDescription: (BarEntry?) -> String = { entry ->
        if (entry == null) "No bar selected"
        else "${barEntryName(entry)} selected, ${formatChartValue(entry.value)}"
    },
)

/** The chart-level description: the chart's name, then each entry's. */
internal fun buildBarChartDescription(dataSet: BarDataSet, a11yConfig: A11yConfig): String =
    "${a11yConfig.chartDescription}. " + dataSet.entries.joinToString(", ") { a11yConfig.entryDescription(it) }

/** The category label, then the series where there is one: "Q1 Sales". */
internal fun barEntryName(entry: BarEntry): String =
    if (entry.series.isBlank()) entry.xLabel else "${entry.xLabel} ${entry.series}"
