package io.talvovex.charts.pie

import androidx.compose.ui.graphics.Color

/** Wraps this color in a solid slice brush. */
fun Color.toSliceBrush(): SliceBrush = SliceBrush.Solid(this)
