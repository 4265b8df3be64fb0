package com.obnevia.devicetest

import android.content.Intent

/**
 * The lab's terminal role: prepare-terminal, prepare-terminal-hce-charge, activate-terminal-reader
 * and sync-terminal, taken from MainActivity's intents.
 */
internal class TerminalLabActions(private val objActivity: MainActivity) {
    fun perform(strAction: String, objIntent: Intent) {
    }
}
