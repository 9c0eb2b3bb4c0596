/*
 * Plain value pairing a txt string with an fg string.
 */
package com.garvezo.phone

data class Item(val txt: String, val fg: String)
