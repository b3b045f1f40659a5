/*
 * The bar chart's data model. Each BarEntry is one bar or stack segment, and a BarDataSet holds
 * them with a group mode and a gradient palette. Adjacent entries sharing a label form a category,
 * while the series picks the palette gradient.
 */
package io.talvovex.charts.bar

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Grouped bars stand side by side in their category's slot. Stacked bars pile up along the value
 * axis.
 */
enum class BarGroupMode { Grouped, Stacked }

enum class BarOrientation { Vertical, Horizontal }

/**
 * One bar, or one segment of a stack. Contiguous entries with the same [xLabel] form a
 * category; [series] picks the entry's slot in the data set's palette unless [colors] gives its
 * own gradient.
 */
@Immutable
data class BarEntry(
    val id: String,
    val xLabel: String,
    val value: Float,
    val series: String = "",
    val colors: List<Color>? = null,
)

/** [palette] holds one gradient per series, in the order the series first appear. */
@Immutable
data class BarDataSet(
    val entries: List<BarEntry>,
    val mode: BarGroupMode = BarGroupMode.Grouped,
    val palette: List<List<Color>> = listOf(
        listOf(Color(0xFF818CF8), Color(0xFF4F46E5)),
        listOf(Color(0xFF34D399), Color(0xFF059669)),
        listOf(Color(0xFFFBBF24), Color(0xFFD97706)),
        listOf(Color(0xFFF87171), Color(0xFFDC2626)),
    ),
)
