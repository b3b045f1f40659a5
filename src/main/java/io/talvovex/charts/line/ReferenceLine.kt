/*
 * Immutable settings for one chart reference line: a value on the X or Y axis, plus label, color,
 * stroke width, optional dash pattern and spoken text.
 */
package io.talvovex.charts.line

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.talvovex.charts.DashPattern

/**
 * With contentDescription " " and label "Target", spokenLabel returns "Target"; if both are null
 * or blank, it returns null.
 */
@Immutable
data class ReferenceLine(
    val value: Float,
    val axis: ReferenceLineAxis,
    val label: String? = null,
    val color: Color = axisLabelGrey,
    val strokeWidth: Dp = 1.dp,
    val dashPattern: DashPattern? = null,
    val contentDescription: String? = null,
    val includeInRange: Boolean = true,
) {
    // Non-blank content description first, then a non-blank label.
    val spokenLabel: String? get() = contentDescription?.takeIf { it.isNotBlank() }
        ?: label?.takeIf { it.isNotBlank() }
}
