/*
 * Immutable holder for saved and applied values, plus pending, busy, stage and nullable wait
 * fields.
 */
package com.garvezo.phone

data class ExitMode(val saved: String, val applied: String, val pending: Boolean, val busy: String, val stage: String, val wait: Boolean?)
