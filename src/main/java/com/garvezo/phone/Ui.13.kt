package com.garvezo.phone

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Read/write accessors for the AlertsScreen state holders. Writing through
// them sets State.value, so any composition reading the value recomposes.
private var MutableState<JSONObject>.st: JSONObject
    get() = this.value
    set(v) {
        this.value = v
    }
/**
 * Extension properties resolve by receiver type alone. Every String accessor here, from msg to
 * exitModeStage, works on any MutableState<String>, so the name does not tie it to a particular
 * holder.
 */
private var MutableState<String>.msg: String
    get() = this.value
    set(v) {
        this.value = v
    }
/**
 * The same holds for busy, showModeHelp, holdNeedsAck and exitModePending on any
 * MutableState<Boolean>.
 */
private var MutableState<Boolean>.busy: Boolean
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.modeMsg: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<Boolean>.showModeHelp: Boolean
    get() = this.value
    set(v) {
        this.value = v
    }
/**
 * Null passes through unchanged in both directions, so it stays distinct from 0.
 */
private var MutableState<Int?>.unackN: Int?
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.dpgTarget: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.dpgDrop: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.dpgPhase: String
    get() = this.value
    set(v) {
        this.value = v
    }
/**
 * Like holdOn and exitModeWait, this keeps three values. Null is stored and returned as is and is
 * never turned into false.
 */
private var MutableState<Boolean?>.trailSynced: Boolean?
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<Boolean?>.holdOn: Boolean?
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.holdTarget: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.holdTrail: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.holdReason: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<Boolean>.holdNeedsAck: Boolean
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.lvSum: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.recSum: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.sndSum: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.exitModeSaved: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.exitModeApplied: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<Boolean>.exitModePending: Boolean
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.exitModeBusy: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.exitModeStage: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<Boolean?>.exitModeWait: Boolean?
    get() = this.value
    set(v) {
        this.value = v
    }
