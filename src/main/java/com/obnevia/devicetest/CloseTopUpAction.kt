/*
 * Sets the shared top-up visibility state to false. OpenTopUp sets it back to true.
 */
package com.obnevia.devicetest

import androidx.compose.runtime.MutableState

internal class CloseTopUpAction(
    private val bolTopUpVisibleState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        bolTopUpVisibleState.value = false
    }
}
