/*
 * Completes a top-up in a fixed order. It sends the cent amount to the wallet actions, then stores
 * the same amount as text from DemoCheckoutPolicy.formatEuro. Next it hides the top-up through its
 * visibility state, and last it raises the confetti seed by one.
 */
package com.obnevia.devicetest

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class TopUpConfirmAction(
    private val actions: AndroidGuestWalletActions,
    private val objTopUpAmountState: MutableState<String?>,
    private val bolTopUpVisibleState: MutableState<Boolean>,
    private val intConfettiSeedState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(intAmountCent: Int) {
        actions.onTopUp(intAmountCent)
        objTopUpAmountState.value = DemoCheckoutPolicy.formatEuro(intAmountCent)
        bolTopUpVisibleState.value = false
        intConfettiSeedState.intValue += 1
    }
}
