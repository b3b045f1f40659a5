/*
 * Pairs a LineSeries with a LineDataPoint as one immutable value.
 */
package io.talvovex.charts.line

import androidx.compose.runtime.Immutable

@Immutable
data class SelectedPoint(val series: LineSeries, val point: LineDataPoint)
