/*
 * Plain value holding an on flag with target and trail strings.
 */
package com.garvezo.phone

internal data class HoldCfg(val on: Boolean, val target: String, val trail: String)
