/*
 * Carries one published state reading, with its timing and health fields and a map of Items looked
 * up by key.
 */
package com.garvezo.phone

data class Snapshot(val schema:Int, val programTag:String, val publishTs:Double, val publishKst:String,
                    val serverNowTs:Double, val workerAlive:Boolean, val positionsOpen:Int,
                    val stale:Boolean, val staleSec:Double, val items:Map<String, Item>) {
    /**
     * Computed on each read as another name for staleSec; it is not stored separately.
     */
    val lagSec:Double get() = staleSec
    /**
     * A missing key returns a fallback Item("-", "gray"), so callers always get a value.
     */
    fun item(key:String):Item = items[key] ?: Item("-", "gray")
}
