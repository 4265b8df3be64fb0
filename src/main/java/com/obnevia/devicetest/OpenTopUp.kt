/*
 * Sets the shared top-up visibility state to true. CloseTopUpAction sets it back to false.
 */
package com.obnevia.devicetest

import androidx.compose.runtime.MutableState

internal class OpenTopUp(
    private val bolTopUpVisibleState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        bolTopUpVisibleState.value = true
    }
}
