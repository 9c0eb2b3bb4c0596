/*
 * Bundles a target and a drop, both kept as text, with an allow flag.
 */
package com.garvezo.phone

data class DayCfg(val target: String, val drop: String, val allow: Boolean)
