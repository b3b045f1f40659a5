/*
 * Turns a list of entries into bar geometry. Contiguous entries are numbered into categories, and
 * the axis maximum is found from values or per-category sums. Each bar's colours come from its own
 * list or its series' palette slot, and slots, gaps and grouped bar offsets are sized along one
 * axis. The drawing code combines these with animated occupancies, so most sizes take fractional
 * slot and bar counts.
 */
package io.talvovex.charts.bar

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** [categoryOf] gives the category index of each entry, by its position in the list. */
@Immutable
class BarGroupLayout(val categoryOf: IntArray, val categoryCount: Int)

/** An entry joins the category of the entry before it when both carry the same label. */
internal fun joinsCategory(previous: BarEntry?, entry: BarEntry): Boolean =
    previous != null && previous.xLabel == entry.xLabel

/** Numbers each run of contiguous entries that join one category. */
internal fun computeBarGroupLayout(entries: List<BarEntry>): BarGroupLayout {
    // The counter starts at −1 and steps at each run's first entry, so the first category is 0.
    // Labels A, A, B, A give 0, 0, 1, 2, because a label that returns after another starts a new
    // category.
    var category = -1
    val categoryOf = IntArray(entries.size) { i ->
        if (!joinsCategory(entries.getOrNull(i - 1), entries[i])) category++
        category
    }
    // The last index plus one is the category count, and an empty list gives 0.
    return BarGroupLayout(categoryOf, category + 1)
}

/**
 * The value the axis top stands for: the largest value when grouped, the largest category sum
 * when stacked; 1 where that is not positive, since bar lengths divide by it.
 */
internal fun axisMaxForLayout(entries: List<BarEntry>, layout: BarGroupLayout, mode: BarGroupMode): Float {
    val max = if (mode == BarGroupMode.Stacked) {
        val sums = FloatArray(layout.categoryCount)
        // Each value is added to its category's total. Values are summed as they are, so a
        // negative value lowers its stack's total.
        entries.forEachIndexed { i, e -> sums[layout.categoryOf[i]] += e.value }
        sums.maxOrNull() ?: 0f
    } else {
        entries.maxOfOrNull { it.value } ?: 0f
    }
    return if (max > 0f) max else 1f
}

/** The series in the order they first appear. */
internal fun seriesOrder(entries: List<BarEntry>): List<String> = entries.map { it.series }.distinct()

/** Even stops for an entry's own gradient, or null where it has fewer than two colours. */
internal fun barColorStops(entry: BarEntry): FloatArray? =
    entry.colors?.takeIf { it.size >= 2 }?.let { c -> FloatArray(c.size) { it / (c.size - 1f) } }

/** The entry's own colours, else the palette slot of its series in [order]. */
internal fun barGradientColors(entry: BarEntry, dataSet: BarDataSet, order: List<String>): List<Color> {
    entry.colors?.takeIf { it.isNotEmpty() }?.let { return it }
    if (dataSet.palette.isEmpty()) return listOf(Color.Gray)
    // A series missing from the order is treated as the first one, and the palette repeats when
    // there are more series than gradients.
    return dataSet.palette[order.indexOf(entry.series).coerceAtLeast(0) % dataSet.palette.size]
}

/**
 * A category slot's thickness: [slotCount] slots with a gap of [spacingFactor] of a slot before,
 * between and after them fill [extent].
 */
internal fun barThickness(extent: Float, slotCount: Float, spacingFactor: Float): Float =
    if (slotCount <= 0f) 0f else extent / (slotCount + (slotCount + 1f) * spacingFactor)

/** The gap between slots, [spacingFactor] of a slot. */
internal fun barGap(extent: Float, slotCount: Float, spacingFactor: Float): Float =
    barThickness(extent, slotCount, spacingFactor) * spacingFactor

/** Where the slot at [slotPosition] (in slots, fractional while one animates) starts. */
internal fun barSlotOffset(slotPosition: Float, origin: Float, thickness: Float, gap: Float): Float =
    origin + gap + slotPosition * (thickness + gap)

/**
 * A grouped bar's thickness: [subBarCount] bars with gaps of [groupSpacingFactor] between fill the
 * slot; fewer than one bar counts as one, so no bar is thicker than the slot.
 */
internal fun groupedBarThickness(slotThickness: Float, subBarCount: Float, groupSpacingFactor: Float): Float =
    if (subBarCount <= 0f) 0f
    else slotThickness / (subBarCount.coerceAtLeast(1f) + (subBarCount - 1f).coerceAtLeast(0f) * groupSpacingFactor)

/**
 * The gap between grouped bars, groupSpacingFactor of one bar's thickness, so thickness and gaps
 * together fill the slot.
 */
internal fun groupedBarGap(slotThickness: Float, subBarCount: Float, groupSpacingFactor: Float): Float =
    groupedBarThickness(slotThickness, subBarCount, groupSpacingFactor) * groupSpacingFactor

/** A grouped bar's offset in its slot, after the bars (in occupancy) before it. */
internal fun groupedBarOffset(subBarPosition: Float, thickness: Float, gap: Float): Float =
    subBarPosition * (thickness + gap)

/** In RTL a span starting at [x] moves to the mirrored place across [canvasWidth]. */
internal fun mirrorForRtl(x: Float, canvasWidth: Float, width: Float, isRtl: Boolean): Float =
    if (isRtl) canvasWidth - x - width else x
