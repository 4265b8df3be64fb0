/*
 * Writes null into the shared selected-ticket state so that no ticket remains selected.
 */
package com.obnevia.devicetest

import androidx.compose.runtime.MutableState

internal class ClearSelectedTicketAction(
    private val objSelectedTicketState: MutableState<AndroidTicketUi?>,
) : () -> Unit {
    override fun invoke() {
        objSelectedTicketState.value = null
    }
}
