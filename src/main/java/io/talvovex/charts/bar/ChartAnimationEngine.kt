/*
 * Holds the animation state of the bar chart, keyed by entry id. Callers first sync the engine
 * with the current entries, which creates animatables, puts entries that left the data on the exit
 * list and remembers the order for merging. They then launch the growth, exit and selection
 * animations in a coroutine scope. The drawing pass reads renderEntries, slotOccupancy, emphasisOf
 * and the height map, and categorySlotCount sums slots the same way forEachBar advances them. An
 * entry leaves every map only when its exit job finishes, and re-adding its id cancels that job.
 */
package io.talvovex.charts.bar

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Animates each bar's height, its occupancy of its slot (0 while it enters beside bars already
 * shown or leaves, 1 in place) and its selection emphasis. Removed entries stay in
 * [renderEntries] until they have shrunk. Everything drawing reads is snapshot state, so frames
 * follow the animations.
 */
internal class ChartAnimationEngine {
    /**
     * Read directly by the drawers, so a missing id is drawn at height 0.
     */
    val heightAnimatables = mutableStateMapOf<String, Animatable<Float, AnimationVector1D>>()
    private val occupancy = mutableStateMapOf<String, Animatable<Float, AnimationVector1D>>()
    private val emphasis = mutableStateMapOf<String, Animatable<Float, AnimationVector1D>>()
    private val exiting = mutableStateListOf<BarEntry>()
    /**
     * Plain map, not state: it tracks running exit jobs so they are not restarted and can be
     * cancelled.
     */
    private val exitJobs = HashMap<String, Job>()
    /**
     * lastEntries is the previous data and lastRender the previous drawn order, and both are
     * needed to place leaving bars.
     */
    private var lastEntries: List<BarEntry> = emptyList()
    private var lastRender: List<BarEntry> = emptyList()

    /** The live entries, with those still animating out kept where they stood. */
    fun renderEntries(entries: List<BarEntry>): List<BarEntry> {
        val liveIds = entries.mapTo(HashSet()) { it.id }
        // An entry is leaving if it is on the exit list or was in the last data and is gone now.
        val leaving = (exiting + lastEntries).filter { it.id !in liveIds }.associateBy { it.id }
        if (leaving.isEmpty()) return entries
        val result = ArrayList<BarEntry>(entries.size + leaving.size)
        val emitted = HashSet<String>()
        var next = 0
        // The walk follows the previous drawn order. A leaving entry is emitted where it stood,
        // and reaching a live one flushes the new list up to and including that entry. With
        // lastRender A, B, C and entries A, C, D (B leaving), the result is A, B, C, D.
        for (previous in lastRender) {
            if (previous.id in leaving) {
                if (emitted.add(previous.id)) result += leaving.getValue(previous.id)
            } else if (previous.id in liveIds && previous.id !in emitted) {
                while (next < entries.size) {
                    val entry = entries[next++]
                    if (emitted.add(entry.id)) result += entry
                    if (entry.id == previous.id) break
                }
            }
        }
        // New entries after the last remembered live one go at the end, followed by any leaving
        // entries the old order never placed.
        while (next < entries.size) entries[next++].let { if (emitted.add(it.id)) result += it }
        leaving.values.forEach { if (emitted.add(it.id)) result += it }
        return result
    }

    /** Gives every entry its animatables and moves entries that left the data to the exit list. */
    fun syncAnimatables(entries: List<BarEntry>) {
        // The order is merged before lastEntries and lastRender are replaced, since renderEntries
        // reads both.
        val render = renderEntries(entries)
        val liveIds = entries.mapTo(HashSet()) { it.id }
        exiting.removeAll { it.id in liveIds }
        // A re-added id stops shrinking. It keeps its animatables, so it regrows from its current
        // height.
        liveIds.forEach { exitJobs.remove(it)?.cancel() }
        // Newly removed entries join the exit list once, since ids already exiting are skipped.
        lastEntries.filter { it.id !in liveIds && exiting.none { e -> e.id == it.id } }.forEach { exiting += it }
        // Where no bars were shown, entering bars stand in their slots at once; others widen in.
        val startOccupancy = if (lastEntries.isEmpty()) 1f else 0f
        lastEntries = entries
        lastRender = render
        for (entry in entries) {
            // getOrPut keeps existing animatables, so only new ids start from 0.
            heightAnimatables.getOrPut(entry.id) { Animatable(0f) }
            occupancy.getOrPut(entry.id) { Animatable(startOccupancy) }
        }
    }

    /** A bar's share of a slot: 1 in place, less while it enters or leaves. */
    fun slotOccupancy(id: String): Float = occupancy[id]?.value ?: 0f

    /** A bar's selection emphasis: 1 unless another bar is selected. */
    fun emphasisOf(id: String): Float = emphasis[id]?.value ?: 1f

    /** The slots the categories take: each run of entries takes its widest occupancy. */
    fun categorySlotCount(entries: List<BarEntry>, layout: BarGroupLayout): Float {
        // This matches the sum forEachBar advances slotPosition by, so the drawn slots fill the
        // space sized from this count.
        var count = 0f
        var position = 0
        while (position < entries.size) {
            val category = layout.categoryOf[position]
            var widest = 0f
            while (position < entries.size && layout.categoryOf[position] == category) {
                widest = maxOf(widest, slotOccupancy(entries[position++].id))
            }
            count += widest
        }
        return count
    }

    /** Grows each entry to its value, [AnimationConfig.staggerDelayMs] after the one before. */
    fun launchEntryAnimations(entries: List<BarEntry>, config: AnimationConfig, scope: CoroutineScope) {
        syncAnimatables(entries)
        entries.forEachIndexed { index, entry ->
            val height = heightAnimatables.getValue(entry.id)
            val share = occupancy.getValue(entry.id)
            // The slot widening starts at once, without the stagger.
            scope.launch { share.animateTo(1f, config.centerAnimationSpec) }
            scope.launch {
                // Entry i starts i × staggerDelayMs later: with 40ms, the fourth bar waits 120ms.
                delay(index * config.staggerDelayMs)
                height.animateTo(entry.value, config.heightAnimationSpec)
            }
        }
    }

    /** Shrinks each removed entry to nothing, then drops it after the removal delay. */
    fun launchExitAnimations(config: AnimationConfig, scope: CoroutineScope) {
        for (entry in exiting.toList()) {
            // Repeated calls leave a running exit alone instead of restarting it.
            if (exitJobs[entry.id]?.isActive == true) continue
            exitJobs[entry.id] = scope.launch {
                // The slot closes in a child coroutine, alongside the shrinking height.
                launch { occupancy[entry.id]?.animateTo(0f, config.centerAnimationSpec) }
                heightAnimatables[entry.id]?.animateTo(0f, config.heightAnimationSpec)
                delay(config.exitRemovalDelayMs)
                // Removal waits for the height to reach 0 plus the delay, and only then drops the
                // entry from drawing and from every map.
                exiting.removeAll { it.id == entry.id }
                heightAnimatables.remove(entry.id)
                occupancy.remove(entry.id)
                emphasis.remove(entry.id)
                exitJobs.remove(entry.id)
            }
        }
    }

    /** Fades every bar but the selected one to the style's unselected alpha. */
    fun updateSelectionState(
        selectedEntry: BarEntry?,
        style: ChartStyle,
        config: AnimationConfig,
        scope: CoroutineScope,
    ) {
        // The keys are copied because exit jobs may remove ids while this runs. Exiting bars still
        // hold a height animatable, so they fade too.
        for (id in heightAnimatables.keys.toList()) {
            val target = if (selectedEntry == null || selectedEntry.id == id) 1f else style.unselectedAlpha
            // Emphasis is created at full alpha the first time an id is selected against.
            val anim = emphasis.getOrPut(id) { Animatable(1f) }
            scope.launch { anim.animateTo(target, config.selectionAnimationSpec) }
        }
    }
}
