/*
 * Clears the held top-up amount by writing null into the shared state.
 */
package com.obnevia.devicetest

import androidx.compose.runtime.MutableState

internal class ClearTopUpAmountAction(
    private val objTopUpAmountState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        objTopUpAmountState.value = null
    }
}
