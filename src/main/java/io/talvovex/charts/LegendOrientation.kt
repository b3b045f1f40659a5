/*
 * The two ways a chart legend can lay out its items.
 */
package io.talvovex.charts

/**
 * Only two orientations exist, so a `when` over both is exhaustive.
 */
enum class LegendOrientation {
    Horizontal, Vertical
}
