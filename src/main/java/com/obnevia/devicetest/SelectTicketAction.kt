/*
 * Stores the given ticket in the shared selection state. ClearSelectedTicketAction resets that
 * state to null.
 */
package com.obnevia.devicetest

import androidx.compose.runtime.MutableState

internal class SelectTicketAction(
    private val objSelectedTicketState: MutableState<AndroidTicketUi?>,
) : (AndroidTicketUi) -> Unit {
    override fun invoke(objTicket: AndroidTicketUi) {
        objSelectedTicketState.value = objTicket
    }
}
