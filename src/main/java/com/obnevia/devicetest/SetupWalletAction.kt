/*
 * Forwards a wallet setup request to the wallet actions, with no arguments.
 */
package com.obnevia.devicetest

internal class SetupWalletAction(
    private val actions: AndroidGuestWalletActions,
) : () -> Unit {
    override fun invoke() {
        actions.onSetupWallet()
    }
}
