package io.talvovex.charts.pie

import androidx.compose.ui.graphics.Color

/**
 * Resolve the flat "tint" color for a slice's brush: the solid color, or the first
 * color of a gradient brush.
 */
internal fun resolveEntryColor(entry: PieEntry): Color? = when (val b = entry.brush) {
    is SliceBrush.Solid -> b.color
    is SliceBrush.Linear -> b.colors.firstOrNull()
    is SliceBrush.Radial -> b.colors.firstOrNull()
    is SliceBrush.Sweep -> b.colors.firstOrNull()
    // An entry without a brush has no tint, as does a gradient with no colors.
    null -> null
}
