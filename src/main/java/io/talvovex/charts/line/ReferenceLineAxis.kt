/*
 * Chooses which axis a reference line's value is measured on.
 */
package io.talvovex.charts.line

enum class ReferenceLineAxis { X, Y }
