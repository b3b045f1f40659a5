/*
 * A desktop window that renders sample data through the bar, gauge, radar and line-legend
 * composables. Bar and radar selection are held in remembered state, and each chart's callback
 * writes back to it, so a click updates the highlight on the next recomposition.
 */
package io.talvovex.charts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.singleWindowApplication
import io.talvovex.charts.bar.BarChart
import io.talvovex.charts.bar.BarDataSet
import io.talvovex.charts.bar.BarEntry
import io.talvovex.charts.bar.BarGroupMode
import io.talvovex.charts.gauge.GaugeChart
import io.talvovex.charts.gauge.GaugeChartStyle
import io.talvovex.charts.gauge.GaugeZone
import io.talvovex.charts.line.LineDataPoint
import io.talvovex.charts.line.LineDataSet
import io.talvovex.charts.line.LineLegend
import io.talvovex.charts.line.LineSeries
import io.talvovex.charts.radar.RadarAxis
import io.talvovex.charts.radar.RadarChart
import io.talvovex.charts.radar.RadarDataSet
import io.talvovex.charts.radar.RadarSeries

/** Opens one window with a bar, a gauge and a radar chart and a line legend over sample data. */
fun main() = singleWindowApplication(WindowState(width = 960.dp, height = 720.dp), title = "Charts") {
    // Each quarter yields two grouped entries with ids such as "Q1-2025", the second scaled by
    // 1.2: Q1 gives 120 and 144, and Q3 gives 150 and 180.
    val sales = BarDataSet(
        listOf("Q1" to 120f, "Q2" to 90f, "Q3" to 150f).flatMap { (quarter, value) ->
            listOf(BarEntry("$quarter-2025", quarter, value, "2025"), BarEntry("$quarter-2026", quarter, value * 1.2f, "2026"))
        },
        BarGroupMode.Grouped,
    )
    // The chart reports the tapped entry through onBarSelected, and feeding it back through
    // selectedEntry makes the highlight follow it.
    var selectedBar by remember { mutableStateOf<BarEntry?>(null) }
    // Axis ids are the lowercased labels, and every axis is scaled against 10.
    val axes = listOf("Speed", "Power", "Range", "Comfort", "Price").map { RadarAxis(it.lowercase(), it, 10f) }
    val cars = RadarDataSet(
        axes,
        listOf(
            RadarSeries("a", "Model A", axes.zip(listOf(8f, 6f, 7f, 5f, 4f)).associate { it.first.id to it.second }, Color(0xFF4F46E5)),
            RadarSeries("b", "Model B", axes.zip(listOf(5f, 8f, 4f, 8f, 7f)).associate { it.first.id to it.second }, Color(0xFF059669)),
        ),
    )
    var selectedSeries by remember { mutableStateOf<RadarSeries?>(null) }
    // Forecast has a single point and a dash pattern. Revenue is solid, with two points.
    val lines = LineDataSet(
        listOf(
            LineSeries("Revenue", listOf(LineDataPoint(0f, 1f), LineDataPoint(1f, 3f)), Color(0xFF4F46E5)),
            LineSeries("Forecast", listOf(LineDataPoint(0f, 2f)), Color(0xFFD97706), dashPattern = DashPattern(4.dp, 3.dp)),
        ),
    )
    Column(Modifier.background(Color.White).padding(24.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            BarChart(sales, Modifier.size(520.dp, 300.dp), selectedEntry = selectedBar, onBarSelected = { selectedBar = it })
            // The value 72 falls in the High zone, 60..100. centerContentOffset shifts the "72 %"
            // text by 64 dp away from the hub.
            GaugeChart(
                value = 72f,
                modifier = Modifier.size(300.dp),
                style = GaugeChartStyle(centerContentOffset = 64.dp),
                zones = listOf(
                    GaugeZone("ok", 0f..60f, "Normal", listOf(Color(0xFF22C55E), Color(0xFFEAB308))),
                    GaugeZone("high", 60f..100f, "High", listOf(Color(0xFFF97316), Color(0xFFEF4444))),
                ),
            ) { BasicText("72 %") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) {
            // Selecting a series fades the other to the style's unselected alpha, and the default
            // tooltip renderer lists its values.
            RadarChart(cars, Modifier.size(320.dp), selectedSeries = selectedSeries, onSeriesSelected = { selectedSeries = it })
            LineLegend(lines)
        }
    }
}
