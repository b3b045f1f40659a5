package io.talvovex.charts.line

/**
 * Only two orientations exist, so a `when` over both is exhaustive.
 */
enum class LineLegendOrientation {
    Horizontal, Vertical
}
