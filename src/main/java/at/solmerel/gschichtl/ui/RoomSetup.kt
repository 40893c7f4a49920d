/*
 * Holds the room settings as Compose snapshot state, so composables that read a property recompose
 * when it changes. Each public property reads and writes its own private state holder, and the
 * integer settings use int state to avoid boxing.
 */
package at.solmerel.gschichtl.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

class RoomSetup {
    private val hostNameState = mutableStateOf("")
    var hostName: String
        get() = hostNameState.value; set(v) { hostNameState.value = v }

    /**
     * By default only the gschichtl mode and the standard and austria decks are selected.
     */
    private val modesState = mutableStateOf(setOf("gschichtl"))
    var modes: Set<String>
        get() = modesState.value; set(v) { modesState.value = v }

    private val decksState = mutableStateOf(setOf("standard", "austria"))
    var decks: Set<String>
        get() = decksState.value; set(v) { decksState.value = v }

    private val roundsState = mutableIntStateOf(5)
    var rounds: Int
        get() = roundsState.intValue; set(v) { roundsState.intValue = v }

    private val secondsState = mutableIntStateOf(60)
    var seconds: Int
        get() = secondsState.intValue; set(v) { secondsState.intValue = v }

    private val voteSecondsState = mutableIntStateOf(40)
    var voteSeconds: Int
        get() = voteSecondsState.intValue; set(v) { voteSecondsState.intValue = v }

    private val personalState = mutableStateOf(false)
    var personal: Boolean
        get() = personalState.value; set(v) { personalState.value = v }

    /**
     * Assigns a new set instead of mutating the old one, so the state sees a new value. Adding an
     * id that is already present, or removing an absent one, leaves the contents unchanged.
     */
    fun toggleDeck(id: String, on: Boolean) {
        decks = if (on) decks + id else decks - id
    }
}
