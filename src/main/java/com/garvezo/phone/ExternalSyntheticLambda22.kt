package com.garvezo.phone

import androidx.compose.runtime.Composer

/* synthetic wrappers */
class ExternalSyntheticLambda22(
    private val first: String,
    private val second: String,
    private val items: List<Any?>,
    private val timeMillis: Long,
    private val count: Int
):
    Function2<Composer?, Int?, Unit?> {
    /**
     * Forwards the captured values plus the composer and change flags to uiLambda22.
     */
    override fun invoke(p1: Composer?, p2: Int?) {
        return uiLambda22(
            first = first,
            second = second,
            items = items,
            timeMillis = timeMillis,
            count = count,
            composer = p1,
            changed = p2
        )
    }

}
