/*
 * Describes one list row, where isHeader marks a group header; offsetField and offset may be
 * omitted and then default to empty.
 */
package com.garvezo.phone

data class SRow(val key:String, val isHeader:Boolean, val grp:String, val kind:String,
                val name:String, val nick:String, val enabled:Boolean, val signalOnly:Boolean,
                val iar:String, val amount:String, val leverage:String, val macPend:String,
                val offsetField:String = "", val offset:String = "")
