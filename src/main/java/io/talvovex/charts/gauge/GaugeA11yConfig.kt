/*
 * Supplies a replaceable function that builds the accessibility description of a gauge from its
 * value, bounds and zones.
 */
package io.talvovex.charts.gauge

import androidx.compose.runtime.Stable

@Stable
data class GaugeA11yConfig(
    val descriptionBuilder: (
        value: Float,
        minValue: Float,
        maxValue: Float,
        zones: List<GaugeZone>,
    ) -> String = { value, min, max, zones ->
        val fraction = (value - min) / (max - min)
        val percent = (fraction * 100).toInt()
        val activeZone = zones.firstOrNull { it.range.contains(value) }

        buildString {
            // Percent is truncated, not rounded: value 37 in 0 to 50 gives fraction 0.74, read as
            // "74 percent. Value: 37 of 50."
            append("Gauge at $percent percent. Value: ${value.toInt()} of ${max.toInt()}.")
            if (activeZone != null) {
                append(" Zone: ${activeZone.label}.")
            }
        }
    },
)
