package com.garvezo.phone

import androidx.compose.runtime.Composer

/**
 * Binds one row's arguments so a two-argument call (composer, int) can be forwarded to
 * strategyLambda.
 */
internal class SRowComposableLambda(
    val `$row`: SRow,
    val `$enabled`: Boolean,
    val `$selected`: Boolean,
    val `$title`: String,
    val `$checked`: Boolean,
    val `$expanded`: Boolean,
    val `$visible`: Boolean,
    val `$onClick`: () -> Unit,
    val `$onLongClick`: () -> Unit,
    val `$onDismiss`: () -> Unit,
    val `$index`: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * p1 must be a non-null Int, or the cast throws.
     */
    override fun invoke(p0: Any?, p1: Any?): Any? = strategyLambda(
        `$row`,
        `$enabled`,
        `$selected`,
        `$title`,
        `$checked`,
        `$expanded`,
        `$visible`,
        `$onClick`,
        `$onLongClick`,
        `$onDismiss`,
        `$index`,
        p0 as Composer?,
        (p1 as Int)
    )
}
