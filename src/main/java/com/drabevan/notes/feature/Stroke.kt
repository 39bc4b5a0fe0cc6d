/*
 * A drawn line: ordered points, its color and width.
 */
package com.drabevan.notes.feature

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

internal data class Stroke(val points: List<Offset>, val color: Color, val width: Float)
