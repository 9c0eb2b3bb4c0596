package com.garvezo.phone

import androidx.compose.ui.graphics.Color

/** Chart colors; L and D variants for up and down. */
object Pal {
    /**
     * Each value is 32-bit ARGB; the leading FF makes every color fully opaque.
     */
    val upL   = Color(0xFFF00000)
    val upD   = Color(0xFFFF2A2A)
    val dnL   = Color(0xFF0030E0)
    val dnD   = Color(0xFF2A6BFF)
    val ma7   = Color(0xFFF9A825)
    val ma25  = Color(0xFFD81B60)
    val ma99  = Color(0xFF00ACC1)
    val vwma  = Color(0xFF43A047)
}
