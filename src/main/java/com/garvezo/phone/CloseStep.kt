/*
 * Names eight step states, declared in order from LOADING to UNCERTAIN.
 */
package com.garvezo.phone

enum class CloseStep { LOADING, READY, BLOCKED, CONFIRM, SENDING, RUNNING, FINISHED, UNCERTAIN }
