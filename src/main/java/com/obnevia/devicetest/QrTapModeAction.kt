package com.obnevia.devicetest

internal class QrTapModeAction(
    private val actions: AndroidGuestWalletActions,
) : () -> Unit {
    /**
     * Matches DoubleTapModeAction and QrBleModeAction except for the mode string.
     */
    override fun invoke() {
        actions.onPaymentStartModeChanged("qr-tap")
    }
}
