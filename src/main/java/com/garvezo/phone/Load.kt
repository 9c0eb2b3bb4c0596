/*
 * Represents one fetch outcome, either a Snapshot or an error message, each carrying fetchedTs.
 */
package com.garvezo.phone

sealed interface Load {
    val fetchedTs: Long
    data class Ok(val snap: Snapshot, override val fetchedTs: Long) : Load
    data class Fail(val message: String, override val fetchedTs: Long) : Load
}
