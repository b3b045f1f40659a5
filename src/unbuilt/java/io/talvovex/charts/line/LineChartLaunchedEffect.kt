package io.talvovex.charts.line

import androidx.compose.ui.text.TextLayoutResult
import kotlinx.coroutines.CoroutineScope

/**
 * Side-effect body for the LineChart's `LaunchedEffect`.
 *
 *  1. Clears the [tooltipCache].
 *  2. Launches the entry animations via [LineChartAnimationEngine.launchEntryAnimations].
 *  3. Launches the exit animations via [LineChartAnimationEngine.launchExitAnimations].
 *
 * Both animation launches run in the effect's [CoroutineScope].
 */
internal class LineChartLaunchedEffect(
    private val tooltipCache: MutableMap<String, TextLayoutResult>,
    private val animationEngine: LineChartAnimationEngine,
    private val series: List<LineSeries>,
    private val effectiveAnimationConfig: LineAnimationConfig,
    private val yMin: Float,
) {
    /**
     * The cache is cleared before any animation starts, so tooltip layouts measured for the
     * previous series or config are not reused.
     */
    suspend operator fun CoroutineScope.invoke() {
        tooltipCache.clear()
        // Both engine calls receive this effect scope, so their animations belong to the effect
        // and end when it is cancelled or restarted.
        animationEngine.launchEntryAnimations(series, effectiveAnimationConfig, yMin, this)
        animationEngine.launchExitAnimations(effectiveAnimationConfig, yMin, this)
    }
}
