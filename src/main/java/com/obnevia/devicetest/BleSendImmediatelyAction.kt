/*
 * Forwards the toggled send-immediately-after-approval flag unchanged to the wallet actions.
 */
package com.obnevia.devicetest

internal class BleSendImmediatelyAction(
    private val actions: AndroidGuestWalletActions,
) : (Boolean) -> Unit {
    override fun invoke(bolEnabled: Boolean) {
        actions.onBleSendImmediatelyAfterApprovalChanged(bolEnabled)
    }
}
