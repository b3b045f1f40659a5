/*
 * Groups a pie chart's entries with a default brush and a description text.
 */
package io.talvovex.charts.pie

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class PieDataSet(
    val entries: List<PieEntry>,
    val defaultBrush: SliceBrush = SliceBrush.Linear(
        colors = listOf(
            Color(0xFF818CF8),
            Color(0xFF4F46E5),
        ),
    ),
    val contentDescription: String = "Pie Chart",
)
