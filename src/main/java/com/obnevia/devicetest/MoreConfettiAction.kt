/*
 * Notifies the wallet actions, then raises the shared confetti seed by one, so a seed of 3 becomes
 * 4.
 */
package com.obnevia.devicetest

import androidx.compose.runtime.MutableIntState

internal class MoreConfettiAction(
    private val actions: AndroidGuestWalletActions,
    private val intConfettiSeedState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        actions.onMoreConfetti()
        intConfettiSeedState.intValue += 1
    }
}
