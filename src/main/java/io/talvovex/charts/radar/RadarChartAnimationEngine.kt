/*
 * Holds the animation state of the radar chart as snapshot-backed maps and lists. Each data change
 * should go through syncAnimatables (launchEntryAnimations calls it first), which creates vertex
 * animatables and moves departed series to the exit list. launchExitAnimations then animates
 * exiting series to 0 and removes them. Selection animations fade the emphasis that
 * drawRadarSeries reads through emphasisOf. renderSeries merges live and exiting series, so the
 * drawing covers both.
 */
package io.talvovex.charts.radar

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Animates each vertex, keyed "seriesId::axisId", and each series' selection emphasis. Removed
 * series shrink to the centre before they leave [renderSeries]. Everything drawing reads is
 * snapshot state, so frames follow the animations.
 */
internal class RadarChartAnimationEngine {
    /**
     * Public because drawRadarSeries reads the vertex values from it through normalizedVertex.
     */
    val valueAnimatables = mutableStateMapOf<String, Animatable<Float, AnimationVector1D>>()
    private val emphasis = mutableStateMapOf<String, Animatable<Float, AnimationVector1D>>()
    private val exiting = mutableStateListOf<RadarSeries>()
    /**
     * A plain set, since it only decides between entry and update timing. Clearing a key on exit
     * makes a series that comes back animate as an entry again.
     */
    private val entered = HashSet<String>()
    private var lastSeries: List<RadarSeries> = emptyList()

    /** The live series, then those still animating out. */
    fun renderSeries(series: List<RadarSeries>): List<RadarSeries> {
        val liveIds = series.mapTo(HashSet()) { it.id }
        // distinctBy collapses a series that appears in both exiting and lastSeries, before a sync
        // has moved it across.
        return series + (exiting + lastSeries).filter { it.id !in liveIds }.distinctBy { it.id }
    }

    /** Emphasis of a series: 1 unless another series is selected. */
    fun emphasisOf(seriesId: String): Float = emphasis[seriesId]?.value ?: 1f

    /** Gives every vertex an animatable and moves series that left the data to the exit list. */
    fun syncAnimatables(axes: List<RadarAxis>, series: List<RadarSeries>) {
        val liveIds = series.mapTo(HashSet()) { it.id }
        // A series that returns to the data leaves the exit list, so it is neither removed nor
        // drawn twice.
        exiting.removeAll { it.id in liveIds }
        // Departed series are appended only once. The exit animations handle only what is in this
        // list, so sync has to run before them.
        lastSeries.filter { it.id !in liveIds && exiting.none { e -> e.id == it.id } }.forEach { exiting += it }
        lastSeries = series
        // New vertices start at 0, so they grow outward from the centre.
        for (s in series) for (axis in axes) valueAnimatables.getOrPut(key(s, axis)) { Animatable(0f) }
    }

    fun launchEntryAnimations(
        axes: List<RadarAxis>,
        series: List<RadarSeries>,
        config: RadarAnimationConfig,
        scope: CoroutineScope,
    ) {
        // Syncing first guarantees the getValue below finds an animatable for every key.
        syncAnimatables(axes, series)
        series.forEachIndexed { si, s ->
            axes.forEachIndexed { ai, axis ->
                val key = key(s, axis)
                val anim = valueAnimatables.getValue(key)
                // add is true only the first time a key is seen. Example with defaults: series 1,
                // axis 2 waits 80 + 2 × 20 = 120 ms on entry, or 40 ms on an update.
                val isEntry = entered.add(key)
                val wait = if (isEntry) si * config.staggerDelayMs + ai * config.axisStaggerDelayMs
                else si * config.updateStaggerDelayMs
                scope.launch {
                    delay(wait)
                    // An axis missing from the series' values animates to 0.
                    anim.animateTo(s.values[axis.id] ?: 0f, if (isEntry) config.entrySpec else config.updateSpec)
                }
            }
        }
    }

    /** Shrinks every exiting series to 0, then drops it and its animatables. */
    fun launchExitAnimations(axes: List<RadarAxis>, config: RadarAnimationConfig, scope: CoroutineScope) {
        // Iterates over a copy, because the coroutines below remove entries from exiting.
        for (s in exiting.toList()) {
            scope.launch {
                axes.mapNotNull { valueAnimatables["${s.id}::${it.id}"] }
                    .map { anim -> launch { anim.animateTo(0f, config.updateSpec) } }
                    .joinAll()
                exiting.removeAll { it.id == s.id }
                val keys = valueAnimatables.keys.filter { it.startsWith("${s.id}::") }
                // Removing the keys from entered as well means a re-added series replays its entry
                // stagger.
                keys.forEach { valueAnimatables.remove(it); entered.remove(it) }
                emphasis.remove(s.id)
            }
        }
    }

    /** Fades every series but the selected one to the style's unselected alpha. */
    fun launchSelectionAnimations(
        series: List<RadarSeries>,
        selectedSeries: RadarSeries?,
        style: RadarChartStyle,
        config: RadarAnimationConfig,
        scope: CoroutineScope,
    ) {
        for (s in series) {
            val target = if (selectedSeries == null || selectedSeries.id == s.id) 1f else style.unselectedAlpha
            // A series seen for the first time starts fully emphasised, at 1.
            val anim = emphasis.getOrPut(s.id) { Animatable(1f) }
            scope.launch { anim.animateTo(target, config.selectionSpec) }
        }
    }

    private fun key(series: RadarSeries, axis: RadarAxis) = "${series.id}::${axis.id}"
}
