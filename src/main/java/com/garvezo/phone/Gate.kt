/*
 * Check result: Ok, or No carrying a reason string.
 */
package com.garvezo.phone

sealed interface Gate { data object Ok : Gate; data class No(val why: String) : Gate }
