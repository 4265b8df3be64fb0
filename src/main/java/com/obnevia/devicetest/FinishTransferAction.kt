/*
 * Reports the finished transfer to the wallet actions first, then resets the shared tab index to
 * 0.
 */
package com.obnevia.devicetest

import androidx.compose.runtime.MutableIntState

internal class FinishTransferAction(
    private val actions: AndroidGuestWalletActions,
    private val intTabState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        actions.onFinishTransfer()
        intTabState.intValue = 0
    }
}
