/*
 * Describes one slice by id, label and value, with an optional brush.
 */
package io.talvovex.charts.pie

import androidx.compose.runtime.Immutable

@Immutable
data class PieEntry(
    val id: String,
    val label: String,
    val value: Float,
    val brush: SliceBrush? = null,
)
