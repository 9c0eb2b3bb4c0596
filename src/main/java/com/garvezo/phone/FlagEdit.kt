/*
 * Holds a boolean for a named field across rows, plus prior values.
 */
package com.garvezo.phone

internal data class FlagEdit(
  val targets: List<SRow>,
  val field: String,
  val title: String,
  val value: Boolean,
  val was: Map<String, Boolean>,
)
