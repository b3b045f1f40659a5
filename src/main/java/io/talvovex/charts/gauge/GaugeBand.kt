/*
 * Private to this file, it pairs a zone with its start and sweep angles.
 */
package io.talvovex.charts.gauge

private class GaugeBand(
    val zone: GaugeZone,
    val startAngle: Float,
    val sweepAngle: Float,
)
