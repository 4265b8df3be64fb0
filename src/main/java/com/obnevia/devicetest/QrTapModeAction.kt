/*
 * Passes DeviceStore's QR_TAP payment start mode constant to the wallet actions.
 */
package com.obnevia.devicetest

internal class QrTapModeAction(
    private val actions: AndroidGuestWalletActions,
) : () -> Unit {
    override fun invoke() {
        actions.onPaymentStartModeChanged(DeviceStore.STR_PAYMENT_START_MODE_QR_TAP)
    }
}
