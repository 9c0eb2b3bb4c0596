/*
 * Bundles one line's name, period, Compose Color, float values v and an optional dash array.
 */
package com.garvezo.phone

import androidx.compose.ui.graphics.Color

data class MaLine(
    val name: String,
    val period: Int,
    val color: Color,
    val v: FloatArray,
    val dash: FloatArray? = null,
)
