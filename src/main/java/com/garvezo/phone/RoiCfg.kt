/*
 * Holds one immutable set of on/off flags and thresholds, with every threshold kept as a String
 * that callers must parse before numeric use.
 */
package com.garvezo.phone

data class RoiCfg(val recOn:Boolean, val lossTh:String, val recTh:String,
                  val lvOn:Boolean, val l1:String, val l2:String, val l3:String,
                  val l1On:Boolean, val l2On:Boolean, val l3On:Boolean,
                  val snd:Boolean, val vib:Boolean)
